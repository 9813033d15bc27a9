/*
 * On click, moves the map to the track held by this cell, using the shared MapController instance.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.common.MapController;

final class ShareClickListener implements View.OnClickListener {

    final TrackCell cell;

    ShareClickListener(TrackCell cell) {
        this.cell = cell;
    }

    @Override
    public final void onClick(View view) {
        MapController.getInstance().moveToItem(cell.track);
    }
}
