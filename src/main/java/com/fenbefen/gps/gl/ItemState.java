package com.fenbefen.gps.gl;

/**
 * An enum for state designators for controls that can be greyed out.
 *
 */
public enum ItemState implements DisplayState {
	/**
	 * Greyed is used when a dashboard zoom button has reached its limit.
	 */
	Active(), Greyed();
}
