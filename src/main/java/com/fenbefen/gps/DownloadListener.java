package com.fenbefen.gps;

import com.fenbefen.gps.tilecache.DownloadTask;

final class DownloadListener implements com.fenbefen.gps.tilecache.DownloadListener {

    final LinkActivity activity;

    DownloadListener(LinkActivity linkactivity) {
        super();
        activity = linkactivity;
    }

    @Override
    public final void onProgress(Object obj, long l, long l1) {
        // Progress is dropped while the activity is busy; otherwise it is posted to the main
        // thread.
        if (!activity.isBusy) {
            FidgetApplication.postToMainThread(new ProgressRunnable(this, l, l1));
        }
    }

    @Override
    public final void onFinished(DownloadTask downloadtask, Object obj, boolean flag, boolean flag1) {
        // Nothing is posted when flag1 is true; flag carries success.
        if (!flag1) {
            FidgetApplication.postToMainThread(new DownloadFinishRunnable(this, flag));
        }
    }

}
