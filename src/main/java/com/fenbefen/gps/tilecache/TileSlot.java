/*
 * Decoded fields of a cache slot, and the packing of x, y and zoom into one key.
 */
package com.fenbefen.gps.tilecache;

public final class TileSlot {

	public int x, y, zoom;
	public long modified, lastModified;

	public static long packKey(int x, int y, int zoom) {
		return ((long) x << 40) | ((long) y << 16) | zoom;
	}
}
