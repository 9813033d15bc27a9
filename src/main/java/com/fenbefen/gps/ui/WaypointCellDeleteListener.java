/*
 * On click, makes the cell's waypoint the current one, passing false to setCurrentWaypoint. It
 * moves the map to the waypoint only when no view was given, and hides the cell only if the cell
 * has a listener.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.common.MapController;

final class WaypointCellDeleteListener implements View.OnClickListener {
    private final View view;
    final WaypointCell cell;

    WaypointCellDeleteListener (WaypointCell cell, View view) {
        this.cell = cell;
        this.view = view;
    }
    
    public final void onClick (View v) {
        MapController.getInstance().setCurrentWaypoint (cell.waypoint, false);
        // A null view is the only case that also moves the map.
        if (view == null) {
            MapController.getInstance().moveToItem (cell.waypoint);
        }
        if (cell.listener != null) {
            cell.hide ();
        }
    }
}
