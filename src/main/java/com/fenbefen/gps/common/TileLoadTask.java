/*
 * Background job that renders one tile. It takes a width-by-height bitmap from BitmapPool, lets
 * the overlay renderer draw into it for the tile, hands the bitmap to the tile, and asks the
 * owner's root for a GENERIC render off the UI thread. Exceptions are swallowed, and the tile is
 * removed from the owner's pendingTasks in every case, so requestTile can queue it again.
 */
package com.fenbefen.gps.common;

import android.graphics.Bitmap;

import com.fenbefen.gps.gl.BitmapOverlayRenderer;
import com.fenbefen.gps.gl.BitmapTextureLayer;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.render.BitmapPool;

final class TileLoadTask implements Runnable {
    final TileLoader owner;
    private final int width;
    private final int height;
    private final BitmapOverlayRenderer callback;
    private final BitmapTextureLayer tile;

    TileLoadTask(TileLoader owner, int width, int height, BitmapOverlayRenderer callback, BitmapTextureLayer tile) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.tile = tile;
    }

    @Override
    public final void run() {
        try {
            Bitmap b = BitmapPool.obtain(width, height);

            if (b != null) {
                callback.drawOverlay(b, tile);
                tile.setBitmap(b);
                owner.getRoot().requestRender(RenderQuality.GENERIC, false);
            }

        } catch (Exception ignore) {
        }

        synchronized (owner.pendingTasks) {
            owner.pendingTasks.remove(tile);
        }
    }
}
