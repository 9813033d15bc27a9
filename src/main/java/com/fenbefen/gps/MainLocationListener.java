/*
 * Feeds each GPS location into MainActivity's dashboard gauges. It measures the time since the
 * previous fix, converts altitude to height relative to the geoid and speed to km/h, and sets the
 * bearing gauges only while moving. The rest goes to MainActivity.updateGauges, together with the
 * compass bearing and barometric altitude. Provider and status callbacks do nothing.
 */
package com.fenbefen.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.dashboard.DashboardManager;

final class MainLocationListener implements LocationListener {
	final MainActivity activity;
	MainLocationListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Timestamp of the previous fix in milliseconds; the difference from the current fix is passed
	 * as delta to every gauge update.
	 */
	long lastTime;

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public final void onProviderEnabled(String provider) {}

	@Override
	public final void onProviderDisabled(String provider) {}

	@Override
	public final void onLocationChanged(Location location) {
		DashboardManager dm = activity.glView.getRenderer().getDashboardManager();
		long t = location.getTime();
		// A fix without a timestamp falls back to the wall clock, so delta is measured against the
		// current time.
		if (t <= 0) {
			t = System.currentTimeMillis();
		}
		int delta = (int)(t - lastTime);
		lastTime = t;
		
		double lat = location.getLatitude(); 
		double lon = location.getLongitude();
		// Location altitude is given above the WGS84 ellipsoid; subtracting the geoid height at
		// this position gives height relative to the geoid.
		double alt = location.getAltitude() - GPSService.getGeoidHeight(lat, lon);
		dm.setDoubleValue(alt, Measurement.altitude, delta);
		dm.setDoubleValue(alt, Measurement.altitude, delta);
		dm.setDoubleValue(location.getAccuracy(), Measurement.accuracy, delta);
		dm.setDoubleValue(lat, Measurement.latitude, delta);
		dm.setDoubleValue(lon, Measurement.longitude, delta);

		// Location speed is in metres per second, so 10 m/s times 3.6 gives 36 km/h.
		double speedkmh = location.getSpeed() * 3.6;
		dm.setDoubleValue(speedkmh, Measurement.speed, delta);
		
		double compassDeg = GPSService.getCompassBearing(true);
		// At or below 0.1 m/s both bearing gauges are cleared. Otherwise the difference is the
		// compass bearing minus the GPS bearing, with no wrap: 100 and 90 give 10, while 10 and
		// 350 give -340.
		if (location.hasBearing() && location.getSpeed() > 0.1) {
			dm.setDoubleValue(location.getBearing(), Measurement.actual_bearing, delta);
			double diff = compassDeg - location.getBearing(); 
			dm.setDoubleValue(diff, Measurement.compass_minus_actial_bearing, delta);
		}
		else {
			dm.clearGauge(Measurement.actual_bearing);
			dm.clearGauge(Measurement.compass_minus_actial_bearing);
		}
		MainActivity.updateGauges(dm, location, compassDeg, GPSService.getBaroAltitude(), delta);
	}
}
