/*
 * Callbacks from tapped quads and items to their parent, which also exposes isEnabled and
 * invalidate.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.TreeNode;

/**
 * Parent of tappable quads: renders a tapped layer's overlay again.
 */
public interface LayerTapListener
{
	boolean onLayerTap(BitmapTextureLayer layer);

	boolean onItemTap(TreeNode node);

	boolean isEnabled();

	void invalidate();
}
