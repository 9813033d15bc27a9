/*
 * Builds a BearingFidget for a tree item, registers it with the running GPSService when there is
 * one, and marks it ready to take location updates.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

final class BearingFidgetFactory extends StateFactory {
	@Override
	public Scene createState(ComponentBase screen, TreeNode item) {
		// The item must be a GpsItem or the cast fails.
		BearingFidget fidget = new BearingFidget(screen, (GpsItem) item);

		GPSService instance = GPSService.getInstance();

		if (instance != null) {
			instance.addLocationListener(fidget);
		}
		// Set even when no service exists, so the fidget accepts any update it receives later.
		fidget.hasLocation = true;

		return fidget;
	}
}
