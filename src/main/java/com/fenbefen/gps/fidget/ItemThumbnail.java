/*
 * Fills the row bitmap for tracks and waypoints: a waypoint's thumbnail is scaled to cover the
 * whole bitmap, and anything without one gets solid red. The bounds rect is static, so it is
 * shared by every instance.
 */
package com.fenbefen.gps.fidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.gl.BitmapOverlayRenderer;
import com.fenbefen.gps.gl.GlPrimitive;

public final class ItemThumbnail implements BitmapOverlayRenderer {

	int margin = 10;

	static final Paint bitmapPaint = new Paint();
	static final Paint highlightPaint = new Paint();
	static final Paint largeTextPaint = new Paint();
	static final Paint smallTextPaint = new Paint();
	private static final Paint filterPaint;

	static {
		bitmapPaint.setFilterBitmap(true);

		largeTextPaint.setTextSize(30);
		largeTextPaint.setAntiAlias(true);
		smallTextPaint.setTextSize(15);
		smallTextPaint.setAntiAlias(true);
		highlightPaint.setARGB(180, 220, 100, 120);
		filterPaint = new Paint();
		filterPaint.setFilterBitmap(true);
	}

	static final Rect bounds = new Rect();
	static final RectF boundsF = new RectF();

	final Matrix matrix = new Matrix();

	@Override
	public synchronized void drawOverlay(Bitmap bmp, GlPrimitive q) {
		Canvas canvas = new Canvas(bmp);
		TreeNode item = q.getOwner().getCommand();

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		Bitmap icon = null;
		// Only waypoints load a thumbnail, so tracks always end up red.
		if (item.getType() == NodeType.WAYPOINT) {
			Waypoint w = (Waypoint) item;
			icon = w.loadThumbnail();
		}


		bounds.set(0, 0, width, height);

		if (icon == null) {

			// Opaque red fills the whole bitmap when there is no icon.
			canvas.drawARGB(255, 255, 0, 0);

		} else {
			// A null source rect scales the entire icon into bounds.
			canvas.drawBitmap(icon, null, bounds, bitmapPaint);
		}
	}

	@Override
	public boolean acceptsItem(TreeNode command) {
		NodeType type = command.getType();
		// Accepts only TRACK and WAYPOINT nodes.
		return type == NodeType.TRACK || type == NodeType.WAYPOINT;
	}

}
