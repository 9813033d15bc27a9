/*
 * Reports finished downloads to a CachedTileLoader whatever the outcome: it reloads the slot of
 * the CacheRef tag from its file, unregisters the URL and notifies listeners. Progress is ignored.
 */
package com.fenbefen.gps.tilecache;

final class LoaderListener 
				implements DownloadTaskListener {

	final CachedTileLoader owner;

	LoaderListener(CachedTileLoader owner) {
		this.owner = owner;
	}

	@Override
	public final void onProgress(Object obj, long loaded, long remaining) {
	}

	@Override
	public final void onFinished(DownloadTask task, Object tag,
			boolean ok, boolean cancelled) {
		CacheRef ref = (CacheRef) tag;
			ref.bucket.reloadSlot(ref.slot, ref.file, false);
			owner.unregister(task.getUrl());
			owner.notifyListeners();
	}
}
