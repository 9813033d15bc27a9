package com.fenbefen.gps;

/**
 * Restarts GPS updates. Stop runs before start with false.
 */
final class GpsRestartRunnable implements Runnable {
	final GPSService service;

	GpsRestartRunnable(GPSService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		GPSService.getGpsController().stopUpdates();
		GPSService.getGpsController().startUpdates(false);
	}
}
