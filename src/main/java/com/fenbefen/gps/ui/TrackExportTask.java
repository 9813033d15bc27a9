/*
 * Writes each track to the same path in the format picked in the export dialog, shows a toast for
 * each result, and logs each success. Tracks are handled in order, and one failure does not stop
 * the rest.
 */
package com.fenbefen.gps.ui;

import android.content.res.Resources;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.common.EventLogger;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.format.TrackFormat;
import com.fenbefen.gps.format.KmzFormat;
import com.fenbefen.gps.gl.ToastUtil;

import java.io.File;
import java.util.ArrayList;

final class TrackExportTask implements Runnable {

    final ExportDialog owner;
    private final ArrayList tracks;
    private final String path;
    private final Resources resources;

    TrackExportTask(ExportDialog owner, ArrayList tracks, String path, Resources resources) {
        this.owner = owner;
        this.tracks = tracks;
        this.path = path;
        this.resources = resources;
    }

    @Override
    public final void run() {
        for (int i = 0; i < tracks.size(); i++) {
            GpsItem t = (GpsItem) tracks.get(i);
            boolean ok = true;
            // The spinner selection is read again for every track, so each track uses whatever
            // format is selected when its turn comes.
            String opt = (String) owner.formatAdapter.getItem(owner.formatSpinner.getSelectedItemPosition());
            TrackFormat exporter = ImportThread.getParser(opt);
            // A format name with no parser falls back to KMZ output.
            if (exporter == null) {
                exporter = new KmzFormat();
            }
            try {
                exporter.write(new File(path), t, resources);
            } catch (Exception e) {
                e.printStackTrace();
                FlurryAgent.onError(opt + "_track_export_failed", path, e);
                ok = false;
            }
            ToastUtil.showToast(owner.activity, ok ? "Track " + t.getName() + " exported to " + path
                    : "Failed to export track " + t.getName() + " to " + path);
            // The success event is logged only when the write did not throw.
            if (ok) {
                EventLogger.logEvent(opt + "_track_exported", "path", path);
            }
        }
    }
}
