/*
 * Passes an elevation profile event to its track cell's onTaskFinished, so the cell can handle the
 * finished result.
 */
package com.fenbefen.gps.ui;

import com.fenbefen.gps.cache.ElevationProfile;
import com.fenbefen.gps.cache.EventListener;

final class TrackCellCallback implements EventListener {
    final TrackCell cell;

    TrackCellCallback(TrackCell cell) {
        this.cell = cell;
    }

    @Override
    public final void onEvent(ElevationProfile ev) {
        cell.onTaskFinished(ev);
    }
}
