/*
 * Callback pair for a download: progress reports while it runs, then onFinished with flags for
 * success and abort.
 */
package com.fenbefen.gps.tilecache;

/**
 * progress is the bytes written so far, and remaining is the bytes left from the reported length.
 * onFinished receives the tag given to the task.
 */
public interface DownloadTaskListener {
	void onProgress( Object notifyTag, long progress, long remaining );
	void onFinished( DownloadTask notifyTask, Object notifyTag, boolean success, boolean aborted );
}
