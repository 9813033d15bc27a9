/*
 * Ends a link download on the UI side: success launches MainActivity, and failure shows a toast
 * naming the activity's linkUri. In both cases the download activity is finished afterwards.
 */
package com.fenbefen.gps;

import android.content.Intent;

import com.fenbefen.gps.gl.ToastUtil;

final class DownloadFinishRunnable implements Runnable {

    private final boolean success;
    final LinkDownloadListener listener;

    DownloadFinishRunnable(LinkDownloadListener listener, boolean success) {
        super();
        this.listener = listener;
        this.success = success;
    }

    @Override
    public final void run() {
        if (success) {
            Intent intent = new Intent(listener.activity, MainActivity.class);
            listener.activity.startActivity(intent);
        } else {
            ToastUtil.showToast(listener.activity, "Failed to download " + listener.activity.linkUri);
        }
        // Because finish runs after startActivity, the next screen is already requested before
        // this one closes.
        listener.activity.finish();
    }

}
