/*
 * Keeps an in-memory index of up to 8090 tile files in one directory, with four longs per slot:
 * the packed x/y/zoom key, the modified stamp used in the file name, the file's last-modified time
 * and its length. A key of zero marks a free slot. addTile claims a slot, getFile and getFileAt
 * turn a slot into the path "<x>_<y>_<zoom>_<modified>" under dir, and reloadSlot fills or clears
 * a slot from a file on disk.
 */
package com.fenbefen.gps.tilecache;

import java.io.File;

public final class CacheBucket {

	public final File dir;
	final long[] slots;
	final int capacity;
	final TileSlot scratch = new TileSlot();

	public CacheBucket(File dir) {
		this.dir = dir;
		this.capacity = 8090;
		this.slots = new long[capacity * 4];
		dir.mkdirs();
	}

	/**
	 * Linear scan of the key column, returning the first match or -1; a key of 0 finds the first
	 * free slot.
	 */
	final int findSlot(long key) {
		int i = 0;
		while (i < capacity) {
			if (slots[i * 4] == key)
				return i;
			i++;
		}
		return -1;
	}

	private synchronized boolean readSlot(TileSlot slot, int index) {
		if (index < 0 || index >= capacity)
			return false;
		int i = index * 4;
		long v = slots[i];
		if (v == 0)
			return false;
		// Reverses TileSlot.packKey: the low 16 bits are zoom, the next 24 bits are y and the 24
		// bits above those are x. For example, (3<<40)|(5<<16)|12 gives x 3, y 5 and zoom 12.
		slot.zoom = (int) (v & 0xFFFF);
		v >>= 16;
		slot.y = (int) (v & 0xFFFFFF);
		v >>= 24;
		slot.x = (int) (v & 0xFFFFFF);
		slot.modified = slots[i + 1];
		slot.lastModified = slots[i + 2];
		return true;
	}

	public final synchronized File getFileAt(int index) {
		if (!readSlot(scratch, index))
			return null;
		String name = fileName(scratch.x, scratch.y, scratch.zoom,
				scratch.modified);
		return new File(dir, name);
	}

	private synchronized boolean writeSlot(int index, int x, int y, int zoom,
			long modified, long lastModified, long length) {
		if (index < 0 || index >= capacity)
			return false;
		int i = index * 4;
		slots[i] = TileSlot.packKey(x, y, zoom);
		slots[i + 1] = modified;
		slots[i + 2] = lastModified;
		slots[i + 3] = length;
		return true;
	}

	public final synchronized File getFile(int x, int y, int zoom) {
		int index = findSlot(TileSlot.packKey(x, y, zoom));
		if (index < 0)
			return null;
		String name = fileName(x, y, zoom, slots[index * 4 + 1]);
		return new File(dir, name);
	}

	public final synchronized int addTile(int x, int y, int zoom) {
		int index = findSlot(0);
		if (index < 0)
			return -1;
		// A new slot gets the current time as both stamps and a length of 0, so its file name ends
		// in that time.
		long now = System.currentTimeMillis();
		boolean ok = writeSlot(index, x, y, zoom, now, now, 0);
		return ok ? index : -1;
	}

	private static String fileName(int x, int y, int zoom, long modified) {
		return new StringBuilder(String.valueOf(x)).append("_").append(y)
				.append("_").append(zoom).append("_").append(modified)
				.toString();
	}

	private boolean loadSlot(int index, File f) {
		String name = f.getName();
		// Only names with exactly four underscore-separated numbers are indexed; any other name,
		// or one that fails to parse, clears the slot and returns false.
		String[] parts = name.split("_");
		if (parts.length == 4)
			try {
				int x = Integer.parseInt(parts[0]);
				int y = Integer.parseInt(parts[1]);
				int zoom = Integer.parseInt(parts[2]);
				long modified = Long.parseLong(parts[3]);
				return writeSlot(index, x, y, zoom, modified,
						f.lastModified(), f.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		writeSlot(index, 0, 0, 0, 0, 0, 0);
		return false;
	}

	public final boolean reloadSlot(int index, File f, boolean invalidate) {
		// If the file is missing or invalidate is true, the slot is only cleared. An existing
		// empty file is deleted before its slot is cleared.
		if (f.exists() && !invalidate) {
			if (f.length() > 0)
				return loadSlot(index, f);
			f.setWritable(true);
			f.delete();
		}
		writeSlot(index, 0, 0, 0, 0, 0, 0);
		return false;
	}
}
