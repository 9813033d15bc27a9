/*
 * Receives location callbacks on behalf of GPSService and passes them on. Provider and status
 * events go straight to each registered listener. A new location first refreshes the shared
 * geomagnetic field and declination, then updates the service's last location, the track recorder,
 * the map controller and the fix timer, and only then reaches the listeners. On the first location
 * it also triggers onFirstFix.
 */
package com.fenbefen.gps;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fenbefen.gps.common.MapController;

final class GpsLocationRelay implements LocationListener {
	final GPSService service;
	final int minUpdateInterval = 1000;
	int updateCount;

	GpsLocationRelay(GPSService service) {
		this.service = service;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		// Iterating a snapshot array lets a listener register or unregister during the callback
		// without disturbing this loop.
		LocationListener[] list = (LocationListener[]) service.locationListeners.toArray(); 
		for (LocationListener listener : list) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {
		LocationListener[] list = (LocationListener[]) service.locationListeners.toArray(); 
		for (LocationListener listener : list) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
		LocationListener[] list = (LocationListener[]) service.locationListeners.toArray(); 
		for (LocationListener listener : list) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public final void onLocationChanged(Location location) {
		// recompute the magnetic declination only every 1000 locations
		if (updateCount >= 1000 || service.geomagneticField == null) {
			// The field is built when it is still null. After each recompute the count restarts at
			// 0 and rises by one per location, so the next recompute comes on the 1001st location
			// after it.
			service.geomagneticField = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis());
			updateCount = 0;
			GPSService.declination = service.geomagneticField.getDeclination();
		}
		else {
			updateCount++;
		}
		// This is captured before lastLocation is overwritten, and onFirstFix runs last, after
		// every listener has already received the location.
		boolean firstLocation = (service.lastLocation == null);
			
		service.lastLocation = location;
        if (service.trackRecorder != null) {
        	service.trackRecorder.addLocation(location);
        }
		MapController.getInstance().onLocationChanged(location);
		if (service.fixTimer != null) {
			service.fixTimer.reset(location.getTime());
		}
        LocationListener[] list = (LocationListener[]) service.locationListeners.toArray(); 
        for (LocationListener listener : list) {
			listener.onLocationChanged(location);
		}
    	if (firstLocation) {
    		service.onFirstFix();
    	}
	}
}
