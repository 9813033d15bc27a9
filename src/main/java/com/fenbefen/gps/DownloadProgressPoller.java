/*
 * Ties a MainActivity to one call of queryDownloads(true), so polling can be queued on a handler;
 * each run polls once and never posts itself again.
 */
package com.fenbefen.gps;

/**
 * Wraps queryDownloads(true) as a Runnable so it can be posted or scheduled.
 */
final class DownloadProgressPoller implements Runnable {
	final MainActivity activity;

	DownloadProgressPoller(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.queryDownloads(true);
	}
}
