/*
 * Holds two process-wide bitmaps in static fields, which any code may assign or read.
 */
package com.fenbefen.gps;

import android.graphics.Bitmap;

public final class CachedBitmaps {
	public static Bitmap markerBitmap;
	public static Bitmap iconBitmap;
}
