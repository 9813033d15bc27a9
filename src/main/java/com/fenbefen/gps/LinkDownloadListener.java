/*
 * Passes a download's progress and outcome to LinkActivity by posting runnables to the main
 * thread, each carrying this listener and the values, so the activity handles them only there.
 * Both callbacks ignore their tag argument.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.tilecache.DownloadTaskListener;
import com.fenbefen.gps.tilecache.DownloadTask;

final class LinkDownloadListener implements DownloadTaskListener {

    final LinkActivity activity;

    LinkDownloadListener(LinkActivity linkactivity) {
        super();
        activity = linkactivity;
    }

    @Override
    public final void onProgress(Object tag, long progress, long remaining) {
        // Progress is dropped while the activity is busy; otherwise it is posted to the main
        // thread.
        if (!activity.isBusy) {
            FidgetApplication.postToMainThread(new ProgressRunnable(this, progress, remaining));
        }
    }

    @Override
    public final void onFinished(DownloadTask task, Object tag, boolean success, boolean aborted) {
        // Nothing is posted for an aborted download.
        if (!aborted) {
            FidgetApplication.postToMainThread(new DownloadFinishRunnable(this, success));
        }
    }

}
