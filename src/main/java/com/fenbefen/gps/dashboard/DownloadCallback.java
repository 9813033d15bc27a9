/*
 * Wraps a caller's download listener for a layout file. Progress passes straight through. On
 * finish the file name leaves LayoutManager.downloading before the caller is told, and a
 * successful download schedules a ReloadRunnable for the saved file 100 ms later.
 */
package com.fenbefen.gps.dashboard;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.tilecache.DownloadTaskListener;
import com.fenbefen.gps.tilecache.DownloadTask;

import java.io.File;

final
class DownloadCallback implements DownloadTaskListener {

    private final DownloadTaskListener callback;
    private final String fileName;
    private final File file;

    DownloadCallback(DownloadTaskListener callback, String fileName, File file) {
        this.callback = callback;
        this.fileName = fileName;
        this.file = file;
    }

    public final
    void onProgress(Object owner, long total, long progress) {
        // callback may be null, and then events are only acted on here.
        if (callback != null)
            callback.onProgress(owner, total, progress);
    }

    public final
    void onFinished(DownloadTask task, Object owner,
                    boolean success, boolean canceled) {

        LayoutManager.downloading.remove(fileName);

        if (callback != null)
            callback.onFinished(task, owner, success, canceled);

        if (success)
            FidgetApplication.postToMainThreadDelayed(new ReloadRunnable(this, file), 100);
    }
}
