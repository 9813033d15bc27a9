/*
 * Identifies which scene property an Animator drives.
 */
package com.fenbefen.gps.gl.animation;

public enum AnimatedProperty
{
	Visibility,
	RotationX,
	Depth,
	Slide,
	SwipePosition,
}
