/*
 * Hides the owning track cell whenever the attached view is clicked.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class TrackCellClickListener implements android.view.View.OnClickListener {

    final TrackCell cell;

    TrackCellClickListener(TrackCell cell) {
        this.cell = cell;
    }

    @Override
    public final void onClick(View view) {
        cell.hide();
    }
}
