package com.fenbefen.gps;

/**
 * Receives the compass bearing and the barometric altitude as separate callbacks.
 */
public interface FloatValueListener {
	public void onCompassChanged(float bearing);
	public void onBaroAltitudeChanged(float altitude);
}
