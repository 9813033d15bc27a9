package com.fenbefen.gps.render;

import android.graphics.Bitmap;

import com.fenbefen.gps.util.ProgressTask;

/**
 * Runs on a worker to load one tile's bitmap and insert it into the owner's cache, or to recycle
 * the tile when nothing is loaded.
 */
final class LoadTask implements ProgressTask {

	private final Tile entry;
	private final int zoom, column, row;
	final TileManager owner;
	boolean cancelled;

	LoadTask(TileManager owner, Tile entry, int column, int row, int zoom) {
		this.owner = owner;
		this.entry = entry;
		this.column = column; this.row = row; this.zoom = zoom;
	}

	@Override
	public final void run() {
		// nextInBucket is the hash-chain link, so a non-null value means the entry is still linked
		// somewhere; cache.insert would reject it anyway.
		if( entry.nextInBucket != null ) throw new RuntimeException(entry.toString());
		try {
			Bitmap bmp = null;
			if( TileManager.isNearTargetZoom(owner, entry) )
				bmp = owner.recycler.getBitmap(column, row, zoom, owner.currentZoom);
			if( bmp == null )
				owner.recycleTile(entry);
			else {
				entry.setBitmap(bmp, owner.recycler);
				entry.lastUsedZoom = owner.currentZoom;
				// The cache is shared with other threads and guarded by its own monitor.
				synchronized( owner.cache ) {
					owner.cache.insert(entry);
				}
				owner.recycler.notifyListeners();
			}
		} catch( Exception ex ) {
			// A failed load frees the tile as a null bitmap does, taking it out of the cache first.
			synchronized( owner.cache ) {
				owner.cache.remove(entry);
			}
			owner.recycleTile(entry);
		}
		// Runs on success, on a null bitmap and after a swallowed exception alike.
		owner.forgetLoading(entry);
	}

	@Override
	public final boolean isFinished() {
		return zoom < owner.targetZoom;
	}

	@Override
	public final int getProgress() {
		return owner.currentZoom + zoom;
	}

	@Override
	public final void cancel() {
		cancelled = true;
		owner.forgetLoading(entry);
		owner.recycleTile(entry);
	}
}
