/*
 * Map item that carries a bitmap. It is built on FloatPoint with 0.025f for both constructor
 * arguments, and its equality and hashing add the bitmap to FloatPoint's own.
 */
package com.fenbefen.gps.ui;

import android.graphics.Bitmap;

public final class BitmapMapItem extends FloatPoint {
    final Bitmap bitmap;
    
    public BitmapMapItem (Bitmap b) {
        super (0.025f, 0.025f);
        this.bitmap = b;
    }
    
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Standard combination with the multiplier 31: a null bitmap adds 0, so then only the
        // FloatPoint part counts.
        result = prime * result + ((bitmap == null) ? 0 : bitmap.hashCode());
        return result;
    }
    
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The superclass comparison runs first, so two items with the same bitmap still differ if
        // their FloatPoint state differs.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BitmapMapItem other = (BitmapMapItem) obj;
        if (bitmap == null) {
            if (other.bitmap != null)
                return false;
        } else if (!bitmap.equals(other.bitmap))
            return false;
        return true;
    }
    
    public final Bitmap getBitmap () {
        return bitmap;
    }
}
