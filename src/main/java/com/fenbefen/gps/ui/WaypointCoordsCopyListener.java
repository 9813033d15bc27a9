/*
 * Click handler for a WaypointCell. It puts the cell's coordinates on the clipboard through
 * LocationUtils, and looks up the coords view at click time.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.widget.TextView;

import com.fenbefen.gps.free.R;
import com.fenbefen.gps.util.LocationUtils;

final class WaypointCoordsCopyListener implements View.OnClickListener {
    final WaypointCell cell;

    WaypointCoordsCopyListener (WaypointCell cell) {
        this.cell = cell;
    }
    
    public final void onClick (View v) {
        // Copies the coordinate text exactly as displayed. Nothing happens if the cell has no
        // coords view.
        TextView coordsView = (TextView) cell.findViewById (R.id.coords);
        if (coordsView != null) {
            LocationUtils.writeClipboard (coordsView.getText ());
        }
    }
}
