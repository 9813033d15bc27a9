package com.fenbefen.gps.gl;

/**
 * Anchor that TexturedQuad rotates about: TOP is y offset 0, CENTER half the height, BOTTOM the
 * full height.
 */
public enum VerticalAlign
{
	TOP,
	CENTER,
	BOTTOM;
}
