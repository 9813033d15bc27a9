/*
 * Runs on the GL thread for a selection being deleted. For each GpsFile it gathers that file's
 * scene items and calls open() on every FileFidget among them; other entries are skipped.
 */
package com.fenbefen.gps.ui;

import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.Selectable;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.fidget.FileFidget;

import java.util.ArrayList;

final class DeleteTracksRunnable implements Runnable {
    private final ArrayList files;

    DeleteTracksRunnable (ArrayList files) {
        this.files = files;
    }
    
    public final void run() {
        ArrayList<Scene> scenes = new ArrayList<Scene> ();
        for (Selectable s: (ArrayList<Selectable>)files) {
            if (s instanceof GpsFile) {
                GpsFile gf = (GpsFile) s;
                // The scratch list is reused, so it is cleared before each file to keep the
                // previous file's items out.
                scenes.clear();
                gf.collectItems (scenes);
                for (Scene ss: scenes) {
                    if (ss instanceof FileFidget) {
                        FileFidget ff = (FileFidget) ss;
                        ff.open ();
                    }
                }
            }
        }
    }
}
