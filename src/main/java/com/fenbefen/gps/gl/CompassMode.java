package com.fenbefen.gps.gl;

 /**
 * An enum with state designators for the map rotation modes.
 *
 */
public enum CompassMode implements DisplayState {
	/**
	 * North means rotation is off and the bearing is exactly 0. Free means any other bearing.
	 */
	Free(), North(), FollowCompass();
}
