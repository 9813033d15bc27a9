/*
 * Implements BitmapOverlayRenderer for POI nodes. drawOverlay reaches the Poi through the
 * primitive's owner and paints its icon into the target bitmap: a BitmapMapItem is stretched to
 * fill it, and a TextLabel is drawn centred. Any other icon type leaves the bitmap as it was.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.Poi;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.ui.BitmapMapItem;
import com.fenbefen.gps.ui.FloatPoint;
import com.fenbefen.gps.ui.TextLabel;

/**
 * Paints a map point of interest: its symbol scaled to the bitmap, or its label centred in it.
 */
public final class MarkerOverlayRenderer implements BitmapOverlayRenderer {

	/**
	 * Shared by all instances; filtering smooths the symbol when it is scaled to the bitmap.
	 */
	static final Paint bitmapPaint = new Paint();
	static {
		bitmapPaint.setFilterBitmap(true);
	}

	@Override
	public final synchronized void drawOverlay(Bitmap target, GlPrimitive prim) {
		// The cast throws when the owner's command is not a Poi.
		FloatPoint icon = ((Poi) prim.getOwner().getCommand()).getIcon();
		Canvas canvas = new Canvas(target);

		if (icon instanceof BitmapMapItem) {
			canvas.drawBitmap(((BitmapMapItem) icon).getBitmap(), null,
					new Rect(0, 0, target.getWidth(), target.getHeight()), bitmapPaint);
		} else if (icon instanceof TextLabel) {
			TextLabel label = (TextLabel) icon;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(label.textSize);
			// the colour may come without alpha, e.g. 0xffffff
			paint.setColor(0xff000000 | label.color);
			paint.setTextAlign(Paint.Align.CENTER);
			// Horizontal centring comes from the CENTER alignment. The baseline sits at (h -
			// ascent - descent) / 2, and ascent is negative. For h = 64, ascent = -20 and descent
			// = 5 it is 39.5, so the glyph box spans 19.5 to 44.5 and is centred at 32.
			canvas.drawText(label.text, target.getWidth() / 2f,
					(target.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}

	@Override
	public final boolean acceptsItem(TreeNode item) {
		return item.getType() == NodeType.POI;
	}

}
