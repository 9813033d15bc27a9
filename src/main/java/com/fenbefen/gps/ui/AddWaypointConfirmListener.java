/*
 * Finishes the widget's waypoint through GPSService.finishWaypoint, then dismisses the dialog. The
 * service call comes first, so it sees the widget before dismissal runs whatever dismiss listener
 * the dialog holds.
 */
package com.fenbefen.gps.ui;

import com.fenbefen.gps.GPSService;

final class AddWaypointConfirmListener implements ActionCallback {
    private final AddWaypointWidget widget;
    final AddWaypointDialog dialog;

    AddWaypointConfirmListener (AddWaypointDialog dialog, AddWaypointWidget widget) {
        this.dialog = dialog;
        this.widget = widget;
    }
    
    public final void execute () {
        GPSService.finishWaypoint(widget);
        dialog.dismiss ();
    }
}
