/*
 * Runnable that calls openSettings on the held MainActivity; refreshMainActivity posts it through
 * runOnUiThread.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.MainActivity;

final class ActivityRefreshTask implements Runnable {
private final MainActivity activity;

ActivityRefreshTask(final MainActivity activity) {
	this.activity = activity;
}

@Override
public final void run() {
	activity.openSettings();
}

}
