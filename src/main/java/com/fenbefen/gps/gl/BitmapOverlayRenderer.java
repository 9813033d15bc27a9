/*
 * Lets a renderer pick the tree items it handles and paint the overlay bitmap for a GlPrimitive.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;

import com.fenbefen.gps.cache.TreeNode;

/**
 * Paints the overlay bitmap of a quad for the tree items it accepts.
 */
public interface BitmapOverlayRenderer
{
	void drawOverlay(Bitmap bitmap, GlPrimitive layer);

	boolean acceptsItem(TreeNode item);
}
