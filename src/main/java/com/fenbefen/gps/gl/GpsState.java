/*
 * Looks for the GPS button: off, plain on, or four satellite-count levels.
 */
package com.fenbefen.gps.gl;

public enum GpsState implements DisplayState {
	GPSOn(), GPSOn1(), GPSOn2(), GPSOn3(), GPSOn4(), GPSOff();
}
