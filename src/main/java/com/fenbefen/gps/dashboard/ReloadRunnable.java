/*
 * Loads a downloaded layout file into the active map view's dashboard manager, and does nothing
 * when no map view is active. DownloadCallback schedules it after a successful download.
 */
package com.fenbefen.gps.dashboard;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapRenderer;

import java.io.File;

final
class ReloadRunnable implements Runnable {
    final DownloadCallback owner;
    private final File file;

    ReloadRunnable(DownloadCallback owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    public final
    void run() {
        final MapRenderer map = FidgetApplication.getActiveMapView();
        if (map != null) {
            map.getDashboardManager().loadFile(file, true);
        }
    }
}
