/*
 * Horizontal anchor choices that TexturedQuad uses as its rotation pivot.
 */
package com.fenbefen.gps.gl;

public enum HorizontalAlign
{
	LEFT,
	CENTER,
	RIGHT
}
