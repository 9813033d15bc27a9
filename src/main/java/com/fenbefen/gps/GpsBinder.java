/*
 * Binder for a GPSService running in the same process; it holds the service instance so that a
 * bound client can call the service directly.
 */
package com.fenbefen.gps;

import android.os.Binder;

public final class GpsBinder extends Binder {
	final GPSService service;

	public GpsBinder(GPSService service) {
		this.service = service;
	}

    final GPSService getService() {
        return service;
    }
}
