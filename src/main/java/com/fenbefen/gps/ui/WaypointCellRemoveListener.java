/*
 * On click, moves the map to the cell's waypoint, then hides the cell if it has a listener set; a
 * cell without one stays visible.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.common.MapController;

final class WaypointCellRemoveListener implements View.OnClickListener {
    final WaypointCell cell;

    WaypointCellRemoveListener (WaypointCell cell) {
        this.cell = cell;
    }
    
    public final void onClick (View v) {
        MapController.getInstance().moveToItem (cell.waypoint);
        if (cell.listener != null) {
            cell.hide ();
        }
    }
}
