/*
 * Hides its waypoint cell on click, with no other effect.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class WaypointCellClickListener implements View.OnClickListener {
    final WaypointCell cell;

    WaypointCellClickListener (WaypointCell cell) {
        this.cell = cell;
    }
    
    public final void onClick (View v) {
        cell.hide ();
    }
}
