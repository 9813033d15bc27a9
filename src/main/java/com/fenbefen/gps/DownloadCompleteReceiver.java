/*
 * Handles a finished DownloadManager download by looking up its row by ID and branching on the
 * stored status. A successful map download shows a toast, reloads the offline map layer if the
 * renderer has one, and posts an OfflineMapRunnable that switches to the offline source. A failed
 * download shows a toast and re-queries the download list. For any other status the cursor is only
 * closed.
 */
package com.fenbefen.gps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.fenbefen.gps.gl.ToastUtil;
import com.fenbefen.gps.tilecache.OfflineMapLayer;

final class DownloadCompleteReceiver extends BroadcastReceiver {
	final MainActivity activity;

	DownloadCompleteReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A broadcast without the ID extra yields -1, so it is ignored.
		long uniqueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (uniqueId >= 0) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(uniqueId);
            Cursor c = activity.downloadManager.query(q);
            // The cursor is closed on both paths, including a query that returns no row.
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                	ToastUtil.showToast("Map " + title + " has been Downloaded");
                	OfflineMapLayer osmLayer = activity.glView.getRenderer().getOfflineMapLayer();
                	if (osmLayer != null) {
                		// loadMaps is called before the OfflineMapRunnable is posted, so the layer
                		// reloads before the offline source is selected.
                		osmLayer.loadMaps();
                	}
                	// activate the offline map after a short delay
                	FidgetApplication.postToMainThreadDelayed(
                			new OfflineMapRunnable(this), 
                			300);
                }
                else if (DownloadManager.STATUS_FAILED == status) {
                	ToastUtil.showToast("Download of " + title + " has failed");
                	activity.queryDownloads(true);
                }
                c.close();
            } else if (c != null) {
                c.close();
            }
		}
	}
}
