/*
 * A background thread that indexes the current map's on-disk tile cache, plus static lookups over
 * that index. When a scan is pending, run rebuilds the shared bucket list from every "b…"
 * subdirectory of the map's cache directory. It then waits up to 10 seconds or until requestScan
 * wakes it. findTile, obtainRef and evictTile lock the same list, so a rebuild and a lookup never
 * run at once.
 */
package com.fenbefen.gps.tilecache;

import java.io.File;
import java.util.Vector;

public final class CacheScanner extends Thread {

	static TileUrlMapSource currentMap;
	private static Vector buckets = new Vector();
	/**
	 * Starts true, so the first pass of run scans without waiting.
	 */
	boolean pending = true;

	@Override
	public final void run() {
		while (true) {
			if (pending) {
				pending = false;
				MapSource map = MapSource.getCurrent();
				// For a source that is not tile-URL based, the bucket list and currentMap keep
				// their previous contents.
				if (map instanceof TileUrlMapSource) {
					currentMap = (TileUrlMapSource) map;
					synchronized (buckets) {
						buckets.clear();
						File[] files = currentMap.getCacheDir().listFiles();
						if (files != null)
							synchronized (buckets) {
								File[] arr = files;
								int i = 0;
								files = null;
								int l = arr.length;
								while (i < l) {
									File f = arr[i];
									if (f.isDirectory()
											&& f.getName().startsWith("b")) {
										CacheBucket b = new CacheBucket(f);
										File[] children = f.listFiles();
										// Only the first capacity entries, in listFiles order, are
										// loaded into slots.
										int n = Math.min(b.capacity,
												children.length);
										for (int j = 0; j < n; j++)
											b.reloadSlot(j, children[j], false);
										buckets.add(b);
									}
									i++;
								}
							}
					}
				}
			}
			try {
				synchronized (this) {
					wait(10000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Wakes the wait in run, so the rescan starts now rather than after the timeout.
	 */
	public final synchronized void requestScan() {
		pending = true;
		notifyAll();
	}

	public static File findTile(int x, int y, int zoom) {
		File f = null;
		synchronized (buckets) {
			for (int j = 0; j < buckets.size(); j++) {
				CacheBucket b = (CacheBucket) buckets.get(j);
				f = b.getFile(x, y, zoom);
				if (f != null)
					break;
			}
		}
		if (f != null) {
			// Stamps the found file with the current time on each lookup.
			f.setLastModified(System.currentTimeMillis());
			return f;
		} else
			return null;
	}

	public static CacheRef obtainRef(int x, int y, int zoom) {
		synchronized (buckets) {
			for (int j = 0; j < buckets.size(); j++) {
				CacheBucket b = (CacheBucket) buckets.get(j);
				int i = b.addTile(x, y, zoom);
				if (i >= 0)
					return new CacheRef(b, i, b.getFileAt(i));
				else
					continue;
			}
		}
		// all buckets are full: open new bucket directories until one takes the tile
		for (;;)
			synchronized (buckets) {
				// The new directory is named "b" plus the bucket count, for example "b3" when
				// three buckets exist, which matches the prefix that the scan looks for.
				File f = new File(currentMap.getCacheDir(), "b"
						+ buckets.size());
				CacheBucket b = new CacheBucket(f);
				buckets.add(b);
				int i = b.addTile(x, y, zoom);
				if (i >= 0)
					return new CacheRef(b, i, b.getFileAt(i));
			}
	}

	public static boolean evictTile(int x, int y, int zoom) {
		boolean result = false;
		synchronized (buckets) {
			for (int j = 0; j < buckets.size(); j++) {
				CacheBucket b = (CacheBucket) buckets.get(j);
				int n = b.findSlot(TileSlot.packKey(x, y, zoom));
				boolean found = false;
				if (n >= 0) {
					File f = b.getFileAt(n);
					if (f != null) {
						b.reloadSlot(n, f, true);
						found = true;
					}
				}
				if (found)
					result = true;
			}
		}
		return result;
	}
}
