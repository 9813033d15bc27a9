/*
 * Handles each satellite status event: it counts the satellites flagged usedInFix and stores that
 * count and the total on the service. It dispatches Command.GPS_OFF only when the used count
 * differs from the stored one, and always ends by updating the service's updatables.
 */
package com.fenbefen.gps;

import android.location.GnssStatus;

import com.fenbefen.gps.cache.Command;

/**
 * Counts visible satellites and those used in the fix from GNSS status events, on the Android
 * versions where GpsStatus events no longer arrive; GpsStatusListener does the same before them.
 */
final class GnssStatusListener extends GnssStatus.Callback {
	final GPSService service;

	GnssStatusListener(GPSService service) {
		this.service = service;
	}

	@Override
	public final void onSatelliteStatusChanged(GnssStatus status) {
		int fix = 0;
		for (int z = 0; z < status.getSatelliteCount(); z++) {
			if (status.usedInFix(z)) {
				fix++;
			}
		}
		service.satelliteCount = status.getSatelliteCount();
		if (service.fixCount != fix) {
			service.fixCount = fix;
			FidgetApplication.dispatchEvent(Command.GPS_OFF);
		}
		GPSService.onGpsStatusUpdated();
	}
}
