/*
 * Listener whose node-change callback fetches the renderer's TileLoader and, when one exists,
 * calls isEnabled on it.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.common.TileLoader;

final class MainActivityTrackCallback implements Listener {
	final MainActivity activity;

	MainActivityTrackCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNodeChanged() {
		TileLoader tileLoader = activity.glView.getRenderer().getAppContext();
		if (tileLoader != null) {
			tileLoader.isEnabled();
		}
	}
}
