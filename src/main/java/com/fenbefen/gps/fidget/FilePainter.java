/*
 * Paints a file row into a bitmap: a translucent rounded background with an outline, a plus icon
 * in a square on the left, folder, name and modification time in the middle, and a delete icon in
 * a square on the right. The Paint objects are static and shared by all instances, while the
 * scratch rects belong to each instance. drawOverlay is synchronized, so calls on one instance
 * take turns using those rects.
 */
package com.fenbefen.gps.fidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.IconLoader;
import com.fenbefen.gps.gl.BitmapOverlayRenderer;
import com.fenbefen.gps.gl.GlPrimitive;

import java.io.File;

public final class FilePainter implements BitmapOverlayRenderer {

	private Bitmap plusIcon;
	private Bitmap deleteIcon;

	/**
	 * Prefix removed from folder paths before they are shown.
	 */
	String storageRoot = "/storage/emulated/legacy";

	static final Paint bitmapPaint = new Paint();
	static final Paint backgroundPaint = new Paint();
	static final Paint strokePaint = new Paint();
	static final Paint titlePaint = new Paint();
	static final Paint subtitlePaint = new Paint();
	final Rect contentRect = new Rect();
	final Rect buttonRect = new Rect();
	final RectF rectF = new RectF();

	static {
		// Text sizes are 22 and 15 px in white; the background is black at alpha 120, and the
		// outline is 3 px wide.
		bitmapPaint.setFilterBitmap(true);

		titlePaint.setTextSize(22);
		titlePaint.setAntiAlias(true);
		titlePaint.setARGB(255, 255, 255, 255);
		subtitlePaint.setTextSize(15);
		subtitlePaint.setAntiAlias(true);
		subtitlePaint.setARGB(255, 255, 255, 255);
		backgroundPaint.setARGB(120, 0, 0, 0);
		strokePaint.setARGB(255, 180, 180, 180);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(3);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public FilePainter() {
		// Both icons are loaded once, when the painter is built.
		plusIcon = IconLoader.getInstance().loadBitmapByName("plus");
		deleteIcon = IconLoader.getInstance().loadBitmapByName("delete");
	}
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void drawOverlay(Bitmap bmp, GlPrimitive q) {
		Canvas canvas = new Canvas(bmp);

		TreeNode item = q.getOwner().getCommand();

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		GpsFile file = (GpsFile) item;

		rectF.set(0,0,width,height);

		// The corner radius is an eighth of the height: an 80 px tall bitmap gets 10 px corners.
		canvas.drawRoundRect(rectF, height/8f, height/8f, backgroundPaint);
		canvas.drawRoundRect(rectF, height/8f, height/8f, strokePaint);

		contentRect.top = contentRect.left = 0;
		// The left square's side equals the bitmap height, and the button is inset by a sixth of
		// it: at 80 px the padding is 13 and the icon spans 13 to 67.
		contentRect.bottom = contentRect.right = bmp.getHeight();
		int padding = contentRect.height()/6;
		insetRect(buttonRect, contentRect, padding);

		canvas.drawBitmap(plusIcon, null, buttonRect, bitmapPaint );
		// Text starts just right of the left square.
		contentRect.left = contentRect.right;
		contentRect.right = bmp.getWidth();

		// The folder line is drawn only when getFile() is not null.
		if (file.getFile() != null) {
			String path = file.getFile().getParentFile().getAbsolutePath();
			// Paths inside the app's nav_items folder become a fixed label; other paths lose the
			// storageRoot prefix and gain a trailing separator.
			if (path.contains("/com.fenbefen.gps/nav_items")) {
				path = "<GPS Fidget>";
			} else {
				if (path.startsWith(storageRoot)) {
					path = path.substring(storageRoot.length());
				}
				path += File.separatorChar;
			}

			// Baselines sit at height minus 3/4, 2/4 and 1/5 of the height: at 80 px they fall at
			// 20, 40 and 64.
			canvas.drawText(path, contentRect.left, contentRect.bottom - 3*height/4, subtitlePaint);
		}
		canvas.drawText(file.getFile().getName(), contentRect.left, contentRect.bottom - 2*height/4, titlePaint);
		// Time formats the modification time as day, month name and year, then hours and minutes.
		Time time = new Time();
		time.set(
				file.getFile().lastModified());
		canvas.drawText("changed on " + time.format("%d %b %Y") + " at " + time.format("%H:%M"),
				contentRect.left, contentRect.bottom - height/5, subtitlePaint);

		// The right square, of side equal to the height, sits against the right edge and uses the
		// same padding.
		contentRect.left = contentRect.right-height;
		insetRect(buttonRect, contentRect, padding);

		canvas.drawBitmap(deleteIcon, null, buttonRect, bitmapPaint );
	}

	/**
	 * Shrinks source by inset on every side and writes the result into target.
	 */
	private static void insetRect(Rect target, Rect source, int inset) {
		target.left = source.left + inset;
		target.right = source.right - inset;
		target.top = source.top + inset;
		target.bottom = source.bottom - inset;
	}

	@Override
	public boolean acceptsItem(TreeNode command) {
		NodeType type = command.getType();
		// Only FILE nodes are painted by this renderer.
		return type == NodeType.FILE;
	}
}
