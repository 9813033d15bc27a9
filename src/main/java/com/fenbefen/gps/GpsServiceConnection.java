/*
 * Connects MainActivity to GPSService. On connect it stores the service, registers the activity's
 * location and bearing listeners and the activity itself as a service listener. If GPS is off, it
 * posts a location-settings prompt to the UI thread. On disconnect it only clears the service
 * reference.
 */
package com.fenbefen.gps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class GpsServiceConnection implements ServiceConnection {
	final MainActivity activity;

	GpsServiceConnection(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// the service is local, so its binder gives direct access to it
		activity.gpsService = ((GpsBinder)service).getService();
		activity.gpsService.addLocationListener(activity.locationListener);
		activity.gpsService.addBearingListener(activity.bearingListener);
		GPSService.addListener(activity);
		if (!activity.gpsService.isGpsEnabled()){
			// Dialogs must be shown on the UI thread, which is why the prompt goes through
			// runOnUiThread.
			activity.runOnUiThread(new LocationSettingsPrompt(this));
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.gpsService = null;
	}
}
