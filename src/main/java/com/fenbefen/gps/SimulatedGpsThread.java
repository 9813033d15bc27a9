/*
 * Thread that fakes GPS fixes through a test provider named "gps". It registers and enables the
 * provider, then every 500 ms posts a location that moves diagonally from latitude 55, longitude
 * 33 until stopped is set. Each location is completed by reflection when that method can be found.
 */
package com.fenbefen.gps;

import android.location.Criteria;
import android.location.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class SimulatedGpsThread extends Thread {
	final GPSService service;
	float latitude = 55;
	float longitude = 33;
	float altitude = 200;
	/**
	 * Checked once per loop, so setting it ends the thread within one sleep. Interrupts are
	 * swallowed and do not stop the thread.
	 */
	boolean stopped = false;
	float offset;

	SimulatedGpsThread(GPSService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Method method = null;
		try {
            // Mock locations not allowed end the thread here, since no fix could be set. Any other
            // setup failure is swallowed and method stays null, so the loop still runs.
            service.locationManager.addTestProvider("gps", false, false, false, false, true, false, false, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
			service.locationManager.setTestProviderEnabled("gps", true);
			// If this lookup or the provider setup fails, method stays null and locations are
			// posted without the reflective call.
			method = android.location.Location.class.getMethod("makeComplete");
		}
		catch (SecurityException exception) {
			return;
		}
		catch (Exception exception) {
		}

		while (!stopped) {
			Location location = new Location("gps");
			// offset grows by 0.01 after each fix, so the positions run 55/33, then 54.99/32.99,
			// then 54.98/32.98, and so on.
			location.setLatitude(latitude - offset);
			location.setLongitude(longitude - offset);
			location.setAltitude(altitude);
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(1);
			// Speed and bearing are set only once the service has a last location; the bearing
			// points from that location to this one.
			if (service.lastLocation != null) {
				location.setSpeed(10);
				location.setBearing(service.lastLocation.bearingTo(location));
			}
			if (method != null) {
				try {
					method.invoke(location);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			offset += 0.01;
			service.locationManager.setTestProviderLocation("gps", location);
			try {
				sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
	}
}
