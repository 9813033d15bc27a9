/*
 * Serves map tiles from an online or an offline layer, depending on whether the current MapSource
 * is online, and relays both layers' change events to its own listeners.
 */
package com.fenbefen.gps.tilecache;

import android.graphics.Bitmap;

public final class CachingTileSource extends BitmapSource implements ChangeListener {
	final OfflineMapLayer offlineLayer;
	final CachedTileLoader onlineLayer;

	public CachingTileSource(OfflineMapLayer offlineLayer, CachedTileLoader onlineLayer) {
		this.offlineLayer = offlineLayer;
		this.onlineLayer = onlineLayer;
		
		offlineLayer.addListener(this);
		onlineLayer.addListener(this);
	}

	@Override
	public final Bitmap getBitmap(int mapX, int mapY, int mapZoom, int priority) {
		return MapSource.getCurrent().isOnline() ? onlineLayer.getBitmap(mapX, mapY, mapZoom, priority) : offlineLayer.getBitmap(mapX, mapY, mapZoom, priority);
	}

	@Override
	public final void releaseBitmap(Bitmap tile) {
		// Bitmaps are routed by mutability: immutable ones go back to the online loader, mutable
		// ones to the offline layer.
		if (!tile.isMutable()) {
			onlineLayer.releaseBitmap(tile); 
		}else {					
			offlineLayer.releaseBitmap(tile);
		}
	}

	@Override
	public final void onChanged() {
		notifyListeners();
	}
}
