/*
 * Renames the cell's waypoint to the edited text and saves it after every change, so each
 * keystroke triggers a save.
 */
package com.fenbefen.gps.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class WaypointTextWatcher implements TextWatcher {
    final WaypointCell cell;

    WaypointTextWatcher (WaypointCell cell) {
        this.cell = cell;
    }
    
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {}

    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}

    public final void afterTextChanged(Editable s) {
        // A cell with no waypoint ignores edits.
        if (cell.waypoint != null) {
            cell.waypoint.setName(s.toString());
            cell.waypoint.save();
        }
    }
}
