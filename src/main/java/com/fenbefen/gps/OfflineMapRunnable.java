/*
 * Delayed step after a successful map download. It drops the tiles cached by the renderer, selects
 * the map source with id "offline", and re-queries the download list.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.tilecache.MapSource;

final class OfflineMapRunnable implements Runnable {
	final DownloadCompleteReceiver parent;

	OfflineMapRunnable(DownloadCompleteReceiver parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
    	parent.activity.glView.getRenderer().getTileCache().clear();
    	MapSource.selectById("offline");
    	parent.activity.queryDownloads(true);
	}
}
