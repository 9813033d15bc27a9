package com.fenbefen.gps;

/**
 * Restarts GPS updates. Stop runs before start with false.
 */
final class GpsRestartRunnable implements Runnable {
	final GPSService service;
	final int restartDelay = 60000;

	GpsRestartRunnable(GPSService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.stopUpdates();
		service.startUpdates(false);
	}

	/**
	 * Runs the restart a fixed delay after the given time, unless reset again before.
	 */
	final void reset(long time) {
		FidgetApplication.mainHandler.removeCallbacks(this);
		FidgetApplication.mainHandler.postDelayed(this, Math.max(0, time + restartDelay - System.currentTimeMillis()));
	}
}
