/*
 * Runs against an AddWaypointWidget and reads the service's static location state at run time, not
 * when it is posted.
 */
package com.fenbefen.gps.ui;

import android.location.Location;

import com.fenbefen.gps.GPSService;

/**
 * Posted to the main thread when the service changes: re-evaluates the create button and shows
 * the current fix, if any, as the coordinates hint.
 */
final class ServiceReadyCallback implements Runnable {
    final AddWaypointWidget widget;

    ServiceReadyCallback (AddWaypointWidget widget) {
        this.widget = widget;
    }

    public final void run () {
        widget.updateCreateButton ();
        if (GPSService.hasLocation ()) {
            Location p = GPSService.getLastLocation ();
            // Java's default double formatting gives a hint such as "48.1, 11.5". Only the hint
            // changes; text the user typed stays.
            widget.coordsEdit.setHint ("" + p.getLatitude () + ", " + p.getLongitude ());
        }
    }
}
