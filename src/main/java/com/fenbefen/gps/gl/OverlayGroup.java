/*
 * Lays out rows of overlay layers stacked from the top and bottom edges, with an optional inner
 * layer filling the space between them. onBoundsChanged stores the bounds and runs layoutRows,
 * which gives each row a slice rowHeight tall and hands the leftover band to the inner layer.
 * Matrix, attach, hide and layer-index calls fan out to every top row, then every bottom row, then
 * the inner layer; draw visits the inner layer first, so rows paint over it. Taps rebuild bitmap
 * icons through loadIcon, which uses the first renderer in factories that accepts the layer's
 * command.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.CoordinateListener;
import com.fenbefen.gps.render.BitmapPool;

public class OverlayGroup extends ComponentBase implements
		CoordinateListener, LayerTapListener {

	float bottomPadding;

	public OverlayGroup(GlLayer layer) {
		super(layer, StateFactory.NONE);
		factories.add(new ButtonPainter());

	}

	/**
	 * Top rows stack down from bounds.top and bottom rows stack up from bounds.bottom, each
	 * rowHeight tall. Only rows without fixed bounds shrink the band left for the inner layer.
	 * With bounds 0..1, rowHeight 0.12 and two plain top rows, the rows get 0..0.12 and
	 * 0.12..0.24, and the inner layer starts at 0.24. With no plain top row it starts at
	 * bounds.top + topPadding.
	 */
	public final void layoutRows() {
		rowBounds.setEmpty();

		float top = bounds.top + topPadding;
		float bottom = bounds.bottom - bottomPadding;

		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			// rowBounds is reused for every row, and OverlayRow.layout overwrites it for fixed
			// rows, so its edges are reset from bounds on each pass.
			rowBounds.left = bounds.left;
			rowBounds.right = bounds.right;

			rowBounds.top = bounds.top + i * rowHeight;
			rowBounds.bottom = rowBounds.top + rowHeight;

			if (g.fixedBounds == null) {
				top = rowBounds.bottom;
			}

			g.layout(rowBounds);

		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);

			rowBounds.left = bounds.left;
			rowBounds.right = bounds.right;

			// bottom rows stack upwards from the bottom edge
			rowBounds.bottom = bounds.bottom - i * rowHeight;
			rowBounds.top = rowBounds.bottom - rowHeight;

			if (g.fixedBounds == null) {
				bottom = rowBounds.top;
			}

			g.layout(rowBounds);

		}

		if (innerLayer != null) {
			rowBounds.set(bounds.left, top, bounds.right, bottom);
			innerLayer.onBoundsChanged(rowBounds);
		}

	}

	ArrayList<OverlayRow> topRows = new ArrayList<OverlayRow>();
	ArrayList<OverlayRow> bottomRows = new ArrayList<OverlayRow>();

	ArrayList<BitmapOverlayRenderer> factories = new ArrayList<BitmapOverlayRenderer>();

	/**
	 * Copy of the last inverted matrix from onMatrixChanged; every row and the inner layer receive
	 * this copy.
	 */
	final float matrix[] = new float[16];

	GlLayer innerLayer;

	/**
	 * The layer's row must have non-null fixed bounds, because those are overwritten in place. The
	 * row is then laid out against a rowHeight slice at the top of the current bounds.
	 */
	public final void updateItem(LazyMapLayer layer, RectF newBounds) {
		OverlayRow row = findRow(layer);
		if (row != null) {
			row.fixedBounds.set(newBounds);
			rowBounds.set(bounds);
			rowBounds.bottom = rowBounds.top + rowHeight;
			row.layout(rowBounds);
		}
	}

	final RectF bounds = new RectF();
	float rowHeight = 0.12f;

	float topPadding;

	@Override
	public void draw(float[] matrix, RenderQuality quality) {
		if (innerLayer != null) {
			innerLayer.draw(matrix, quality);
		}

		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			g.draw(matrix, quality);
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);
			g.draw(matrix, quality);
		}

	}

	@Override
	public final void onMatrixChanged(float[] invertedMatrix) {
		System.arraycopy(invertedMatrix, 0, matrix, 0, 16);

		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			g.applyMatrix(matrix);
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);
			g.applyMatrix(matrix);
		}
		if (innerLayer != null) {
			innerLayer.onMatrixChanged(matrix);
		}

	}

	public final float[] getMatrix() {
		return matrix;
	}

	@Override
	public final void onAttach() {
		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			g.load();
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);
			g.load();
		}
		if (innerLayer != null) {
			innerLayer.onAttach();
		}

	}

	@Override
	public final void onBoundsChanged(RectF newBounds) {
		bounds.set(newBounds);
		layoutRows();

	}

	final RectF rowBounds = new RectF();

	/**
	 * Only layers whose pendingUpdate flag is set receive drags. The point is converted to 0..1
	 * within the hit cell, so the cell's centre arrives as (0.5, 0.5). The first layer that
	 * accepts the drag ends the search.
	 */
	private static boolean hitRow(OverlayRow topRow, float x, float y) {
		boolean ok = false;
		for (int j = 0; j < topRow.layerBounds.size(); j++) {
			RectF r = topRow.layerBounds.get(j);

			if (topRow.layers.get(j).pendingUpdate && r.contains(x, y)) {
				if (topRow.layers.get(j).onDrag((x - r.left) / r.width(),
						(y - r.top) / r.height())) {
					ok = true;
					break;
				}

			}
		}
		return ok;
	}

	public final int getTopRowCount() {
		return topRows.size();
	}

	/**
	 * Rows take priority over the inner layer: once a row's layer accepts the drag, the method
	 * returns true and the inner layer never sees it.
	 */
	@Override
	public final boolean onDrag(float mx, float my) {
		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow topRow = topRows.get(i);
			if (hitRow(topRow, mx, my)) {
				return true;
			}

		}

		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow topRow = bottomRows.get(i);
			if (hitRow(topRow, mx, my)) {
				return true;
			}

		}

		boolean redraw = false;
		if (innerLayer != null) {
			redraw = innerLayer.onDrag(mx, my);

		}
		return redraw;
	}

	public final void addLayer(GlLayer g) {
		addLayer(g, false, 0, null);
	}

	/**
	 * Missing rows up to index row are created with pos as their fixed bounds, so every row
	 * created in one call holds the same RectF. An existing row keeps its own bounds and ignores
	 * pos. Each added layer gets an empty bounds entry, which makes the next layout load its icon.
	 */
	public final void addLayer(GlLayer g, boolean top, int row, RectF pos) {

		ArrayList<OverlayRow> rows = top ? topRows : bottomRows;

		OverlayRow newRow;
		if (rows.size() > row) {
			newRow = rows.get(row);
		} else {
			while (rows.size() <= row) {
				newRow = new OverlayRow(this, pos);
				rows.add(newRow);
			}
			newRow = rows.get(row);
		}

		newRow.layers.add(g);
		newRow.layerBounds.add(new RectF());
		requestRedraw();
	}

	private OverlayRow findRow(GlLayer g) {
		OverlayRow r;
		for (int i = 0; i < topRows.size(); i++) {
			r = topRows.get(i);
			if (r.indexOf(g) >= 0) {
				return r;
			}
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			r = bottomRows.get(i);
			if (r.indexOf(g) >= 0) {
				return r;
			}
		}
		return null;
	}

	public final boolean removeLayer(GlLayer g) {
		OverlayRow r;
		r = findRow(g);
		if (r != null) {
			int index = r.indexOf(g);
			if (index >= 0) {
				r.layers.remove(index);
				r.layerBounds.remove(index);
				requestRedraw();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever an accepting renderer exists, even if BitmapPool yields no bitmap and
	 * nothing is drawn. The height is fixed at 128 and the width follows the layer's aspect ratio,
	 * which defaults to 2 for null or empty bounds. A ratio of 3 gives 384, which
	 * previousPowerOfTwo turns into 256; the default ratio gives 256, which becomes 128.
	 */
	final boolean loadIcon(BitmapTextureLayer layer) {
		BitmapOverlayRenderer renderer = null;
		for (int i = 0; i < factories.size(); i++) {
			renderer = factories.get(i);
			if (renderer.acceptsItem(layer.getOwner().getCommand())) {
				break;
			}
			renderer = null;
		}
		if (renderer != null) {
			RectF bounds = layer.loadBuffers();
			int h = 128;

			float ratio = bounds != null && !bounds.isEmpty() ? bounds.width()
					/ bounds.height() : 2f;
			int w = previousPowerOfTwo((int) (h * ratio));

			Bitmap bitmap = BitmapPool.obtain(w, h);
			if (bitmap != null) {
				renderer.drawOverlay(bitmap, layer);
				layer.setBitmap(bitmap);
			}

			return true;
		}
		return false;
	}

	/**
	 * Doubles up to the smallest power of two at or above i, then halves it. So 300 gives 256, an
	 * exact 256 gives 128, and any i of 1 or less gives 0.
	 */
	public static int previousPowerOfTwo(int i) {
		int x = 1;
		while (x < i) {
			x = x * 2;
		}

		return x / 2;
	}

	@Override
	public final void onHide() {
		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			g.release();
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);
			g.release();
		}

		if (innerLayer != null) {
			innerLayer.onHide();
		}

	}

	public final void setInnerLayer(GlLayer g) {
		innerLayer = g;

	}

	@Override
	public final void onLayerIndex(int layerIndex) {
		for (int i = 0; i < topRows.size(); i++) {
			OverlayRow g = topRows.get(i);
			g.setAlpha(layerIndex);
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			OverlayRow g = bottomRows.get(i);
			g.setAlpha(layerIndex);
		}

		if (innerLayer != null) {
			innerLayer.onLayerIndex(layerIndex);
		}
	}

	@Override
	public void onScroll(float x, float y) {
		if (innerLayer != null && innerLayer instanceof CoordinateListener) {
			((CoordinateListener) innerLayer).onScroll(x, y);
		}

	}

	@Override
	public void onFling(float vx, float vy) {
		if (innerLayer != null && innerLayer instanceof CoordinateListener) {
			((CoordinateListener) innerLayer).onFling(vx, vy);
		}

	}

	@Override
	public void onLongPress(float x, float y) {

	}

	/**
	 * Uses |= so every row still sees the tap after one has consumed it.
	 */
	@Override
	public final boolean onLayerTap(BitmapTextureLayer layer) {
		boolean consumed = false;
		OverlayRow g;
		for (int i = 0; i < topRows.size(); i++) {
			g = topRows.get(i);
			consumed |= g.onLayerTap(layer);
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			g = bottomRows.get(i);
			consumed |= g.onLayerTap(layer);
		}

		// The inner layer's icon is redrawn only when it is the tapped layer.
		if (innerLayer != null && innerLayer == layer) {
			if (loadIcon((BitmapTextureLayer) innerLayer)) {
				return true;
			}

		}

		return consumed;
	}

	/**
	 * The inner layer's icon is rebuilt only when it is a TexturedQuad whose owner's command is
	 * this exact node, compared by reference.
	 */
	@Override
	public final boolean onItemTap(TreeNode node) {

		boolean consumed = false;
		OverlayRow g;
		for (int i = 0; i < topRows.size(); i++) {
			g = topRows.get(i);
			consumed |= g.onItemTap(node);
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			g = bottomRows.get(i);
			consumed |= g.onItemTap(node);
		}

		if (innerLayer != null && innerLayer instanceof TexturedQuad) {
			if (((TexturedQuad) innerLayer).getOwner().getCommand() == node) {
				if (loadIcon((BitmapTextureLayer) innerLayer)) {
					return true;
				}

			}

		}

		return consumed;
	}

	@Override
	public final boolean isEnabled() {
		// True when any row or the inner layer reports enabled.
		boolean consumed = false;
		OverlayRow g;
		for (int i = 0; i < topRows.size(); i++) {
			g = topRows.get(i);
			consumed |= g.isEnabled();
		}
		for (int i = 0; i < bottomRows.size(); i++) {
			g = bottomRows.get(i);
			consumed |= g.isEnabled();
		}

		if (innerLayer != null && innerLayer.isEnabled()) {
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Read only by the next layoutRows, and used only when no top row without fixed bounds exists.
	 */
	public final void setTopPadding(float topPadding) {
		this.topPadding = topPadding;
	}

}
