/*
 * Three public float coordinates with no behaviour; each starts at 0.
 */
package com.fenbefen.gps.cache;

/**
 * A point in 3D space.
 */
public final class Vector3 {
	public float x, y, z;
}
