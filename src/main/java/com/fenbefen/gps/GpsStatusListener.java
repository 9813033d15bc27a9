/*
 * Turns GPS satellite-status events into two counts on GPSService: satellites seen and satellites
 * used in the fix. A change in the fix count dispatches Command.GPS_OFF. Every satellite-status
 * event ends with GPSService.onGpsStatusUpdated, and other event types are ignored.
 */
package com.fenbefen.gps;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import com.fenbefen.gps.cache.Command;

import java.util.Iterator;

final class GpsStatusListener implements GpsStatus.Listener {
	final GPSService service;

	GpsStatusListener(GPSService service) {
		this.service = service;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
				// Passing the previous GpsStatus lets LocationManager refill that object instead
				// of allocating a new one on each event.
				service.gpsStatus = service.locationManager.getGpsStatus(service.gpsStatus);
				int 			fix = 0;
				int 			sats = 0;
				Iterator<GpsSatellite>	it = service.gpsStatus.getSatellites().iterator();
				while(it.hasNext()) {
					GpsSatellite gpssatellite = it.next();
					if (gpssatellite.usedInFix()) {
						fix++;
					}					
					sats++;
				}
				// Example: with 8 satellites, 5 of them in the fix, satelliteCount becomes 8 and
				// fixCount 5, and the command is dispatched only if fixCount was not already 5.
				service.satelliteCount = sats;
				if (service.fixCount != fix) {
					service.fixCount = fix;
					FidgetApplication.dispatchEvent(Command.GPS_OFF);
				}
				GPSService.onGpsStatusUpdated();
				break;
			default:
				break;
		}
	}
}
