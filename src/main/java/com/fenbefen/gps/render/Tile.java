/*
 * One map tile keyed by x, y and zoom. It owns a GL texture handle and, until its image is
 * uploaded, a bitmap that goes back to its BitmapSource when released. Methods that touch the
 * bitmap or texture lock the tile, and TileManager takes the same lock when it removes the bitmap
 * while recycling. nextInBucket links tiles in a hash bucket, and lastUsedZoom drives eviction by
 * age.
 */
package com.fenbefen.gps.render;

import android.graphics.Bitmap;

import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.tilecache.BitmapSource;

public final class Tile {

    private boolean released;

    public TextureHandle texture;

    BitmapSource recycler;

    Bitmap bitmap;

    Tile nextInBucket;

    int tileX;

    int tileY;

    int zoom;

    int lastUsedZoom;

    public Tile(TextureHandle texturehandle) {
        texture = texturehandle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tile)) {
            return false;
        }
        Tile other = (Tile)obj;
        return tileX == other.tileX && tileY == other.tileY && zoom == other.zoom;
    }

    @Override
    public final int hashCode() {
        // Example: x 3, y 5, zoom 2 give 3 | 1280 | 131072 = 132355. Values of 256 or more spill
        // into the next field, which only causes collisions that equals resolves.
        return tileX | tileY << 8 | zoom << 16;
    }

    final void setCoords(int x, int y, int level) {
        tileX = x;
        tileY = y;
        zoom = level;
    }

    /**
     * The bitmap is uploaded and given back only when the loader grants budget; after that only
     * the texture holds the image, and released stays true.
     */
    public final synchronized void trimIfLowMemory(TileLoader loader) {
        if (bitmap != null && loader.consumeBudget()) {
            released = true;
            texture.upload(bitmap);
            recycler.releaseBitmap(bitmap);
            bitmap = null;
        }
    }

    public final synchronized void setBitmap(Bitmap newBitmap, BitmapSource newRecycler) {
        // The old bitmap goes back to its own source before the new pair is stored, so each bitmap
        // returns to the source it came from.
        if (bitmap != null) {
            recycler.releaseBitmap(bitmap);
        }
        bitmap = newBitmap;
        recycler = newRecycler;
    }

    public final synchronized void acquireTexture() {
        // Takes a texture from TextureCache only when none is held; acquire can return null, which
        // leaves texture null.
        if (texture == null) {
            texture = TextureCache.acquire();
        }
    }

    public final void setLastUsedZoom(int level) {
        lastUsedZoom = level;
    }

    public final boolean isReleased() {
        return released;
    }

    public final synchronized void releaseTexture() {
        // With no texture this does nothing, even if a bitmap is still attached.
        if (texture != null) {
            TextureCache.release(texture);
            texture = null;
            if (bitmap != null) {
                recycler.releaseBitmap(bitmap);
                bitmap = null;
            }
        }
    }

    @Override
    public final String toString() {
        return tileX + ":" + tileY + "@" + zoom + " gen=" + lastUsedZoom;
    }
}
