/*
 * Runs one tick of a dashboard test signal: while MainActivity.refreshScheduled is set, it writes
 * a sine value to the test measurement and posts activity.refreshRunnable again after
 * refreshDelay.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.common.Measurement;

/**
 * Self-rescheduling test feed. It stops rescheduling once refreshScheduled is false.
 */
final class TestGaugeRunnable implements Runnable {
	final MainActivity activity;

	TestGaugeRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.refreshScheduled) {
			// Sine wave of amplitude 100 over lastUpdate in ms. One period is 2π·10000 ms, about
			// 62.8 s.
			double d = 100 * Math.sin(activity.lastUpdate / 10000d);
			// Example: lastUpdate 15708 ms gives sin(1.5708), about 1, so the value is near 100.
			activity.glView.getRenderer().getDashboardManager().setDoubleValue(d, Measurement.test, MainActivity.refreshDelay);
			FidgetApplication.postToMainThreadDelayed(activity.refreshRunnable, MainActivity.refreshDelay);
			// Advances by refreshDelay per tick, so the wave follows tick count, not wall time.
			activity.lastUpdate += MainActivity.refreshDelay;
		}
	}
}
