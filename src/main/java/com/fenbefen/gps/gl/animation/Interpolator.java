/*
 * Maps animation progress, from 0 to 1, to an output value.
 */
package com.fenbefen.gps.gl.animation;

public abstract class Interpolator
{
	public abstract double interpolate(double x);
}
