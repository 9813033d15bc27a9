/*
 * Static, synchronized bitmap pool with a separate byte budget. pooledBytes counts the bytes of
 * bitmaps that obtain has handed out and recycle has not yet taken back, and maxPoolBytes caps it.
 * Recycled bitmaps go into a list with no size limit and are reused by exact width and height.
 * freeBudget is a plain counter that tryReserve draws down in fixed steps and returnBudget
 * refills.
 */
package com.fenbefen.gps.render;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class BitmapPool {

    private static ArrayList pool;

    private static int pooledBytes = 0;

    private static int maxPoolBytes;

    static int freeBudget;

    public static synchronized Bitmap obtain(int width, int height) {
        int byteSize;
        // ARGB_8888 uses 4 bytes per pixel, so a 256x256 bitmap costs 262144 bytes, and 40 of them
        // fit under the 10485760 cap.
        byteSize = width * height * 4;
        // When the new total would pass the cap, null is returned without searching the pool, even
        // if a matching bitmap is waiting.
        if (pooledBytes + byteSize <= maxPoolBytes) {
            for (int index = 0; index < pool.size(); index++) {
                Bitmap candidate = (Bitmap) pool.get(index);
                if (candidate.getWidth() == width && candidate.getHeight() == height) {
                    pool.remove(index);
                    // A reused bitmap is cleared to transparent so that its old content does not
                    // show through.
                    candidate.eraseColor(0);
                    pooledBytes += byteSize;
                    return candidate;
                }
            }
            // No match found, create new bitmap
            try {
                Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pooledBytes += byteSize;
                return created;
            } catch (OutOfMemoryError e) {
                // A failed allocation also returns null, so callers have to handle null from both
                // paths.
                return null;
            }
        }
        return null;
    }

    public static synchronized void recycle(Bitmap bmp) {
        pool.add(bmp);
        // Subtracting here frees that many bytes of the cap for the next obtain.
        pooledBytes = pooledBytes - bmp.getWidth() * bmp.getHeight() * 4;
    }

    public static synchronized boolean tryReserve() {
        // 262144 is 256*256*4 bytes; from the starting 20971520, 80 reservations fit before
        // tryReserve returns false.
        int cost = 262144;
        if (cost <= freeBudget) {
            freeBudget -= cost;
            return true;
        }
        return false;
    }

    public static synchronized void returnBudget(int bytes) {
        freeBudget += bytes;
    }

    public static synchronized void reset() {
        // Restores both limits and drops the pooled bitmaps, but leaves pooledBytes unchanged for
        // bitmaps still handed out.
        freeBudget = 20971520;
        maxPoolBytes = 10485760;
        pool.clear();
    }

    static {
        freeBudget = 20971520;
        maxPoolBytes = 10485760;
        pool = new ArrayList();
    }
}
