/*
 * Each draw picks a tile level from the viewport zoom and the view width, and returns last frame's
 * TileQuads to the cache's pool. It then finds the tile range under the four view corners. For
 * every tile the cache returns, it computes the tile's corners as viewport fractions rotated by
 * the bearing, and draws it with the matrix stored by onMatrixChanged. refresh, onNetworkChanged
 * and the cache's onChanged all go through invalidate, which schedules a new frame. setSize
 * supplies the width and aspect ratio that both the level and the corners depend on.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Vector3;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.tilecache.ChangeListener;

/**
 * Draws the map tiles under the viewport as TileQuads from the TileCache, at the whole zoom level
 * whose tiles come closest to the root's tile size on screen.
 */
public final class TileGridLayer extends GlLayer implements ChangeListener {
	final TileCache tileCache;
	final float[] baseMatrix = new float[16];
	final android.graphics.Matrix transform = new android.graphics.Matrix();
	final BoundingBox view = new BoundingBox();
	final GeoPoint corner = new GeoPoint();
	final float[] points = new float[8];
	final Vector3[] corners = { new Vector3(), new Vector3(), new Vector3(), new Vector3() };
	int viewWidth;
	float aspectRatio;

	public TileGridLayer(GlLayer parent, TileCache tileCache) {
		super(parent);
		this.tileCache = tileCache;
	}

	public final void setSize(int width, int height) {
		viewWidth = width;
		// Height over width, for example 1.5 for a 1080×1620 view. Viewport y fractions then run
		// from 0 to this value.
		aspectRatio = (float) height / width;
	}

	public final void refresh() {
		invalidate();
	}

	public final void onNetworkChanged() {
		invalidate();
	}

	@Override
	public final void onChanged() {
		invalidate();
	}

	@Override
	public final void draw(float[] matrix, RenderQuality quality) {
		MapController controller = MapController.getInstance();
		view.set(controller.getViewport());
		double zoom = view.getZoomLevel();
		// The view is one tile of the viewport's zoom wide, so it spans viewWidth / tileSize tiles
		// at this level.
		int level = (int) Math.round(zoom + BoundingBox.log2((double) viewWidth / getRoot().getTileSize()));
		// For zoom 12, viewWidth 1024 and tile size 256, log2(4) = 2 gives level 14, where four
		// tiles span the view width. Fractional sums round to the nearest level.
		tileCache.tileSource.updateZoom(level);

		// Last frame's quads go back to the pool.
		synchronized (tileCache) {
			// Done under the cache's lock because the pool and the visible list belong to the
			// cache.
			tileCache.tilePool.addAll(tileCache.visibleTiles);
			tileCache.visibleTiles.clear();
		}

		// The tiles under the four (possibly rotated) view corners bound the grid.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++) {
			// i % 2 gives x 0 or 1, and i / 2 (an integer division) times aspectRatio gives y 0 or
			// aspectRatio, so the loop visits all four corners.
			controller.toViewportPoint(corner, i % 2, i / 2 * aspectRatio);
			int x = (int) Math.floor(corner.getPixelX(level));
			int y = (int) Math.floor(corner.getPixelY(level));
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// Rows are clamped to the world's 2^level rows. Columns are not, and are passed to getTile
		// as they are.
		minY = Math.max(minY, 0);
		maxY = Math.min(maxY, (1 << level) - 1);

		// Same placement as the map's points: fractions of the viewport, rotated by the bearing
		// about the centre, which sits mid-view.
		transform.reset();
		// With bearing 0, the view centre (0.5, 0.5) maps to (0.5, 0.5 + (a - 1) / 2) = (0.5, a /
		// 2), the middle of a view that is a high.
		transform.postTranslate(-0.5F, -0.5F);
		transform.postRotate(controller.getBearing());
		transform.postTranslate(0.5F, 0.5F + (aspectRatio - 1.0F) / 2.0F);
		double x0 = view.topLeft.getPixelX(zoom);
		double y0 = view.topLeft.getPixelY(zoom);
		double width = view.bottomRight.getPixelX(zoom) - x0;
		double height = view.bottomRight.getPixelY(zoom) - y0;
		// Converts level tiles back to viewport zoom units: at zoom 12 and level 14, one tile
		// spans 2^(12-14) = 0.25.
		double scale = Math.pow(2.0, zoom - level);

		for (int ty = minY; ty <= maxY; ty++) {
			for (int tx = minX; tx <= maxX; tx++) {
				TileQuad quad = tileCache.getTile(this, tx, ty, level);
				// A tile the cache returns as null is skipped, and the rest of the grid still
				// draws.
				if (quad == null)
					continue;
				// Corners in TileQuad's order: top left, top right, bottom left, bottom right.
				for (int i = 0; i < 4; i++) {
					points[i * 2] = (float) (((tx + i % 2) * scale - x0) / width);
					points[i * 2 + 1] = (float) (((ty + i / 2) * scale - y0) / height);
				}
				transform.mapPoints(points);
				for (int i = 0; i < 4; i++) {
					corners[i].x = points[i * 2];
					corners[i].y = points[i * 2 + 1];
				}
				quad.setCorners(corners[0], corners[1], corners[2], corners[3]);
				quad.setDrawZoom(level);
				// Every quad is repositioned each frame, so it gets the base matrix again before
				// drawing.
				quad.onMatrixChanged(baseMatrix);
				quad.draw(matrix, quality);
			}
		}
	}

	@Override
	public final void onMatrixChanged(float[] matrix) {
		// Only stored here; tiles receive it during draw.
		System.arraycopy(matrix, 0, baseMatrix, 0, 16);
	}

	@Override
	public final void onAttach() {
	}

	@Override
	public final void onBoundsChanged(RectF bounds) {
	}

	@Override
	public final boolean onDrag(float x, float y) {
		// The grid never consumes drags.
		return false;
	}

	@Override
	public final void onLayerIndex(int layerIndex) {
	}

	@Override
	public final void onHide() {
	}
}
