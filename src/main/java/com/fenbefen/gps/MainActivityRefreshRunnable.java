package com.fenbefen.gps;

/**
 * Wraps queryDownloads(true) as a Runnable so it can be posted or scheduled.
 */
final class MainActivityRefreshRunnable implements Runnable {
	final MainActivity activity;

	MainActivityRefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.queryDownloads(true);
	}
}
