package com.fenbefen.gps;

import android.content.Intent;

import com.fenbefen.gps.gl.ToastUtil;

final class DownloadFinishRunnable implements Runnable {

    private final boolean success;
    final DownloadListener outer;

    DownloadFinishRunnable(DownloadListener downloadlistener, boolean flag) {
        super();
        outer = downloadlistener;
        success = flag;
    }

    @Override
    public final void run() {
        // Success opens MainActivity; failure shows a toast naming linkUri.
        if (success) {
            Intent intent = new Intent(outer.activity, MainActivity.class);
            outer.activity.startActivity(intent);
        } else {
            ToastUtil.showToast(outer.activity, "Failed to download " + outer.activity.linkUri);
        }
        // Runs in both branches, so the link activity always closes.
        outer.activity.finish();
    }

}
