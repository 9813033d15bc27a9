/*
 * Holds one horizontal band of overlay layers for an OverlayGroup, keeping each layer's last cell
 * in layerBounds at the same index as layers. layout splits the band's width evenly into cells and
 * asks the owner to reload a bitmap icon when a cell is new or resized. load clears the recorded
 * cells so the next layout reloads every icon. The remaining methods forward lifecycle and tap
 * calls to each layer.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import java.util.ArrayList;

import com.fenbefen.gps.cache.TreeNode;

final class OverlayRow implements LayerTapListener {

	final OverlayGroup owner;

	ArrayList<GlLayer> layers;
	ArrayList<RectF> layerBounds;

	final RectF fixedBounds;

	float spacing = 0.01f;
	float margin = 0.005f;

	/**
	 * A row with fixed bounds drops spacing and margin, so its cells fill those bounds exactly.
	 */
	OverlayRow(OverlayGroup parent, RectF fixedBounds) {
		this.owner = parent;
		layers = new ArrayList<GlLayer>();
		layerBounds = new ArrayList<RectF>();
		cell = new RectF();
		this.fixedBounds = fixedBounds;
		if (fixedBounds != null) {
			spacing = 0f;
			margin = 0f;
		}
	}

	private final RectF cell;

	/**
	 * Writes into bounds when fixed bounds are set, so callers must pass a scratch rectangle.
	 */
	void layout(RectF bounds) {

		if (fixedBounds != null) {
			float left = bounds.left;
			bounds.set(fixedBounds);

			// fixed bounds are shifted by the row's left edge
			bounds.left += left;
			bounds.right += left;

			// a top at or below -9.5 places the row relative to the root's height
			if (fixedBounds.top <= -9.5f) {
				bounds.bottom = owner.getRoot().getZoom() + 10f + fixedBounds.bottom
						- 0.005f - 2f * owner.rowHeight;
				bounds.top = bounds.bottom - fixedBounds.height();
			}

		}

		// split the width evenly among the layers
		int n = layers.size();
		// With width 1.0, three layers and spacing 0.01, each cell is (1 - 0.04) / 3 = 0.32 wide,
		// starting at 0.01, 0.34 and 0.67.
		float x = (bounds.width() - (n + 1) * spacing) / n;
		for (int i = 0; i < n; i++) {
			cell.top = bounds.top + margin;
			cell.bottom = bounds.bottom - margin;

			cell.left = bounds.left + (i + 1) * spacing + i * x;
			cell.right = cell.left + x;
			GlLayer r = layers.get(i);

			r.onBoundsChanged(cell);

			RectF oldBounds = layerBounds.get(i);
			// detect required reloading
			boolean reloadRequired = !oldBounds.isEmpty();
			if (reloadRequired) {
				reloadRequired = differs(oldBounds.width(), cell.width())
						|| differs(oldBounds.height(), cell.height());
			}

			if ((oldBounds.isEmpty() || reloadRequired) && r instanceof BitmapTextureLayer) {
				BitmapTextureLayer t = (BitmapTextureLayer) r;
				owner.loadIcon(t);
			}

			oldBounds.set(cell);

		}
	}

	/**
	 * Compares the difference against the larger value: 0.30 against 0.32 gives 0.02 / 0.32 =
	 * 0.0625, which exceeds 0.05.
	 */
	private static boolean differs(float x, float y) {
		double maxError = 0.05;
		float relativeError = Math.abs(y - x) / Math.max(x, y);
		return relativeError > maxError;
	}

	void draw(float[] matrix, RenderQuality quality) {
		for (int i = 0, n = layers.size(); i < n; i++) {
			layers.get(i).draw(matrix, quality);
		}

	}

	void applyMatrix(float[] matrix) {
		for (int i = 0, n = layers.size(); i < n; i++) {
			layers.get(i).onMatrixChanged(matrix);
		}

	}

	/**
	 * Empties each recorded cell so the next layout treats every layer as new and reloads its
	 * icon.
	 */
	void load() {
		for (int i = 0, n = layers.size(); i < n; i++) {
			layers.get(i).onAttach();
			layerBounds.get(i).setEmpty();
		}

	}

	void setAlpha(int layerIndex) {
		for (int i = 0, n = layers.size(); i < n; i++) {
			layers.get(i).onLayerIndex(layerIndex);
		}

	}

	void release() {
		for (int i = 0, n = layers.size(); i < n; i++) {
			layers.get(i).onHide();
		}

	}

	@Override
	public boolean onLayerTap(BitmapTextureLayer tile) {
		boolean consumed = false;
		for (int i = 0, n = layers.size(); i < n; i++) {
			if (layers.get(i) == tile) {
				if (owner.loadIcon(tile)) {
					consumed = true;
				}
			}

		}

		return consumed;
	}

	@Override
	public boolean onItemTap(TreeNode node) {
		boolean consumed = false;
		GlLayer g;
		for (int i = 0, n = layers.size(); i < n; i++) {
			g = layers.get(i);
			if (g instanceof BitmapTextureLayer) {
				if (((BitmapTextureLayer) g).getOwner().getCommand() == node) {
					if (owner.loadIcon((BitmapTextureLayer) g)) {
						consumed = true;
					}

				}

			}

		}

		return consumed;
	}

	@Override
	public boolean isEnabled() {
		boolean consumed = false;
		GlLayer g;
		for (int i = 0, n = layers.size(); i < n; i++) {
			g = layers.get(i);
			consumed |= g.isEnabled();

		}

		return consumed;
	}

	@Override
	public void invalidate() {
		owner.invalidate();
	}

	public int indexOf(GlLayer g) {
		for (int i = 0, n = layers.size(); i < n; i++) {
			if (layers.get(i) == g) {
				return i;
			}
		}
		return -1;
	}

}
