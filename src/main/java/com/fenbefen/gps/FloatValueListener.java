package com.fenbefen.gps;

/**
 * Receives pitch and roll as separate callbacks.
 */
public interface FloatValueListener {
	public void onPitchChanged(float pitch);
	public void onRollChanged(float roll);
}
