/*
 * Supplies map tiles from the disk cache and downloads the ones that are missing. getBitmap first
 * raises the priority of a download already pending for the same URL. Otherwise it decodes a
 * cached file if one exists, or claims a cache slot and queues a DownloadTask, returning null
 * until the tile arrives. When a download ends, LoaderListener reloads the slot, removes the URL
 * from pending and notifies listeners, so callers can ask again.
 */
package com.fenbefen.gps.tilecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.render.BitmapPool;
import com.fenbefen.gps.common.TileLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public final class CachedTileLoader extends BitmapSource {
	
	/**
	 * Maps each tile URL to its running download, so a tile is not fetched twice at once.
	 */
	HashMap pending;
	final DownloadTaskListener listener;
	final TileLoader notifier;

	public CachedTileLoader(TileLoader loader) {
		pending = new HashMap();
		listener = new LoaderListener(this);
		notifier = loader;
	}

	private static URL tileUrl(int x, int y, int zoom) {
		MapSource map = MapSource.getCurrent();
		String urlString = null;
		if (map instanceof TileUrlMapSource)
			urlString = ((TileUrlMapSource) map).buildUrl(x, y, zoom);
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public final synchronized Bitmap getBitmap(int x, int y, int zoom,
			int priority) {
		if (zoom > 19)
			return null;
		URL url = tileUrl(x, y, zoom);
		if (boostPending(url, priority))
			return null;
		File file = CacheScanner.findTile(x, y, zoom);
		if (file != null && file.exists() && file.isFile()
				&& file.length() > 0) {
			// Budget is reserved before decoding. A failed decode hands back 262144 bytes and
			// clears the cache entry, so the next request downloads the tile again.
			if (!BitmapPool.tryReserve())
				return null;
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bmp != null)
				return bmp;
			else {
				BitmapPool.returnBudget(262144);
				CacheScanner.evictTile(x, y, zoom);
				return null;
			}
		}
		if (!FidgetApplication.getDataManager().isAvailable())
			return null;
		CacheRef ref = CacheScanner.obtainRef(x, y, zoom);
		file = ref.file;
		DownloadTask task = new DownloadTask(ref, "FileCache", url, file
				.getAbsolutePath(), listener);
		registerDownload(url, task);
		FidgetApplication.execute(task, true);
		return null;
	}

	private synchronized boolean boostPending(URL url, int priority) {
		DownloadTask task = (DownloadTask) pending.get(url);
		if (task != null) {
			task.setPriority(priority);
			return true;
		} else
			return false;
	}

	private synchronized void registerDownload(URL url, DownloadTask task) {
		pending.put(url, task);
	}

	final synchronized void unregister(URL url) {
		pending.remove(url);
	}

	@Override
	public final void releaseBitmap(Bitmap b) {
		// Hands back width*height*4 bytes; a 256x256 tile gives 262144.
		int size = b.getWidth() * b.getHeight() * 4;
		BitmapPool.returnBudget(size);
	}
}
