/*
 * A callback that EventDispatchTask.run uses to deliver an ElevationProfile.
 */
package com.fenbefen.gps.cache;

public interface EventListener {
	public void onEvent(ElevationProfile event);
}
