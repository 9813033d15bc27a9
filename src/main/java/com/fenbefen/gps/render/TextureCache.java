/*
 * Turns drawable items into TextureHandles and caches each one in a static map keyed by the item,
 * so getTexture creates a texture only on the first request for a glyph, text label or image. All
 * methods lock the class, and clear empties both the map and the separate pool of handles that
 * acquire and release recycle.
 */
package com.fenbefen.gps.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.format.ResourceSource;
import com.fenbefen.gps.gl.OverlayGroup;
import com.fenbefen.gps.gl.ToastUtil;
import com.fenbefen.gps.ui.CharMapItem;
import com.fenbefen.gps.ui.FloatPoint;
import com.fenbefen.gps.ui.LabeledPoint;
import com.fenbefen.gps.ui.TextLabel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class TextureCache {

	private static ArrayList pool = new ArrayList();
	private static HashMap textures = new HashMap();
	private static Paint labelPaint = new Paint();
	private static Paint clearPaint = new Paint();
	static {
		clearPaint.setARGB(0,0,0,0);
		// 70 is the largest size a text label is drawn at; loadTextLabel only shrinks from it.
		float textSize = 70;
		labelPaint.setTextSize(textSize);
		labelPaint.setARGB(0xff,0xff,0xff,0xff);
	}

	/**
	 * Takes the most recently released handle when the pool has one, otherwise makes a new handle
	 * with false, where the loaders pass true.
	 */
	public static synchronized TextureHandle acquire() {
		return pool.size() > 0
				? (TextureHandle)pool.remove(pool.size()-1)
				: new TextureHandle(false);
	}

	public static synchronized void release(TextureHandle item) {
		pool.add(item);
	}

	public static synchronized void clear() {
		pool.clear();
		textures.clear();
	}

	private static synchronized TextureHandle loadGlyph(CharMapItem item) {
		TextureHandle tex = (TextureHandle)textures.get(item);
		if( tex == null ) {
			// The glyph is rendered as a one-character label sized by the item's x and y; the
			// label's texture is cached under the label too, and a null result is stored but reads
			// back as a miss, so the next request retries.
			TextLabel label = TextLabel.of(item.getX(), item.getY(), Character.toString(item.character), 0xffffff);
			tex = loadTextLabel(label);
			textures.put(item, tex);
		}
		return tex;
	}

	private static synchronized TextureHandle loadTextLabel(TextLabel label) {
		String text = label.text;
		if( text == null || text.length() == 0 )
			return null;
		TextureHandle tex = (TextureHandle)textures.get(label);
		if( tex == null ) {
			// Each label gets a 64 by 128 bitmap from BitmapPool, returned to it once the pixels
			// are uploaded; a null bitmap returns null with nothing cached.
			Bitmap bmp = BitmapPool.obtain(64, 128);
			if( bmp == null )
				return null;
			tex = new TextureHandle(true);
			textures.put(label, tex);
			Canvas canvas = new Canvas(bmp);
			canvas.drawPaint(clearPaint);
			Rect bounds = new Rect();
			Paint paint = new Paint(labelPaint);
			float textSize = paint.getTextSize();
			// shrink the text until it fits the bitmap width
			do {
				paint.setTextSize(textSize);
				paint.getTextBounds(text, 0, text.length(), bounds);
				textSize = (textSize*2)/3;
			} while( bounds.width() > bmp.getWidth() );
			// Centred horizontally by the measured width with its baseline at three quarters of
			// the height, so 44-pixel text starts at x 10, y 96.
			canvas.drawText(text, (bmp.getWidth() - bounds.width())/2F, (bmp.getHeight()*3)/4F, paint);
			tex.upload(bmp);
			BitmapPool.recycle(bmp);
		}
		return tex;
	}

	private static synchronized TextureHandle loadImage(LabeledPoint lp) {
		TextureHandle tex = (TextureHandle)textures.get(lp);
		if( tex == null ) {
			ResourceSource rs = lp.image;
			Bitmap bmp;
			// SVGs are rendered into a new bitmap whose sides come from previousPowerOfTwo applied
			// to the point's x times 720 and y times 1080; a parse error leaves the bitmap null.
			if( rs.getName().endsWith("svg") ) {
				bmp = null;
				try {
					SVG svg = SVG.getFromInputStream(rs.openStream());
					if( svg == null )
						return null;
					bmp = Bitmap.createBitmap(OverlayGroup.previousPowerOfTwo( Math.round(lp.getX() * 720F) ),
						OverlayGroup.previousPowerOfTwo( Math.round(lp.getY() * 1080F) ),
						Bitmap.Config.ARGB_8888);
					if( bmp == null )
						return null;
					svg.renderToCanvas(new Canvas(bmp), new RectF(0, 0, bmp.getWidth(), bmp.getHeight()));
				} catch (SVGParseException e) {
				}
			} else {
				// Other images are decoded with BitmapFactory, the stream is closed by
				// try-with-resources, and an IOException gives a null bitmap.
				try (InputStream in = rs.openStream()) {
					bmp = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					bmp = null;
				}
			}
			// Failures show a toast naming the resource and cache nothing, so the image is retried
			// on the next request.
			if( bmp == null ) {
				ToastUtil.showToast(FidgetApplication.getInstance(), "Can't read "+rs.getName());
				return null;
			}
			tex = new TextureHandle(true);
			textures.put(lp, tex);
			tex.upload(bmp);
		}
		return tex;
	}

	/**
	 * Types other than the three handled return null.
	 */
	public static synchronized TextureHandle getTexture(FloatPoint item) {
		if( item == null ) return null;
		TextureHandle tex = (TextureHandle)textures.get(item);
		if( tex == null ) {
			// Loaders run only on a miss, and each stores its own result in the map.
			if( item instanceof CharMapItem )
				tex = loadGlyph((CharMapItem)item);
			else if( item instanceof TextLabel )
				tex = loadTextLabel((TextLabel)item);
			else if( item instanceof LabeledPoint )
				tex = loadImage((LabeledPoint)item);
			else
				return null;
		}
		return tex;
	}
}
