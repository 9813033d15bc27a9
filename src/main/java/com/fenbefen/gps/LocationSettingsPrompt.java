/*
 * Runnable that shows the GPS-off dialog for the connection's activity and wires its button to a
 * LocationSettingsListener.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.ui.BaseDialog;

final class LocationSettingsPrompt implements Runnable {
	final GpsServiceConnection parent;

	LocationSettingsPrompt(GpsServiceConnection parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
        BaseDialog.showGpsOffDialog(parent.activity, new LocationSettingsListener(this));
    }
}
