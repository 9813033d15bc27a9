/*
 * Moves the map to a given centre and zoom, then selects the offline map source; OfflineMapLayer
 * posts it to the main thread after opening new map files.
 */
package com.fenbefen.gps.tilecache;

import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.common.MapController;

final class PositionUpdateTask implements Runnable {
	final OfflineMapLayer owner;
	private final double zoom;
	private final GeoPoint position;
	PositionUpdateTask(OfflineMapLayer owner, GeoPoint position, double zoom) {
		this.owner = owner;
		this.position = position;
		this.zoom = zoom;
	}
	@Override
	public final void run () {
		MapController.getInstance().moveTo(position, zoom);
		MapSource.selectById("offline");
	}
}
