/*
 * Single-method interface for objects refreshed through a no-argument update call.
 */
package com.fenbefen.gps;

public interface Updatable {
	public void update();
}
