/*
 * Writes one GPS item to a .kml file in the service's KML directory on a background thread by
 * filling a raw template resource. It then registers the file as opened, adds the item to the
 * track group under that file and queues an import. A failure while writing is reported to
 * analytics and not rethrown. At the end it clears the service's reference to this thread and
 * calls onExportFinished, whether or not the write succeeded.
 */
package com.fenbefen.gps;

import android.content.res.Resources;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.cache.FileState;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.format.TrackFormat;
import com.fenbefen.gps.format.KmlFormat;
import com.fenbefen.gps.free.R;

import java.io.File;
import java.io.FileOutputStream;

final class KmlExportThread extends Thread {

    GpsItem item;

    Resources resources;

    boolean isTrack;

    final GPSService service;

    public KmlExportThread(GPSService service, GpsItem item, Resources resources) {
        super();
        this.service = service;
        this.item = item;
        this.resources = resources;
        // Track items pick R.raw.newkml; every other item uses
        // newkml_wp.
        isTrack = item instanceof Track;
    }

    @Override
    public final void run() {
        File file = null;
        try {
            new KmlFormat();
            // file is set before conversion starts, so the file is still stored and registered
            // when writing throws afterwards.
            file = new File(GPSService.kmlDirectory, TrackFormat.buildFileName(item) + ".kml");
            KmlFormat.convertKml(new FileOutputStream(file), resources.openRawResource(isTrack ? R.raw.newkml : R.raw.newkml_wp), item);
        } catch (Exception exception) {
            // A failure in naming, opening or converting is only reported, and the thread goes on
            // to the registration step.
            FlurryAgent.onError("write_nav_item_error", exception.getMessage(), exception);
        }
        // file stays null only when building the name or path threw; then nothing is registered or
        // queued.
        if (file != null) {
            GpsFile gpsfile = GPSService.getFileRegistry().getOrCreateFile(file, FileState.OPENED);
            GPSService.getTrackGroup().addItem(gpsfile, item);
            ImportThread.enqueueAll(new GpsFile[1]);
        }
        // The reference is cleared before onExportFinished, so that callback already sees no
        // export running.
        service.kmlExportThread = null;
        service.onExportFinished();
    }
}
