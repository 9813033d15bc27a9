/*
 * Zooms the cell's graph in or out, depending on which button was clicked, and logs the resulting
 * view window.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.common.EventLogger;
import com.fenbefen.gps.free.R;

final class ZoomClickListener implements View.OnClickListener {

    final TrackCell cell;

    ZoomClickListener(TrackCell cell) {
        this.cell = cell;
    }

    @Override
    public final void onClick(View view) {
        Graph graph = cell.getGraph();
        // Any view other than zoom_out zooms in.
        boolean out = view.getId() == R.id.zoom_out;
        graph.zoom(out);
        String name = out ? "zoom_out" : "zoom_in";
        // Logged as start:width, read after the zoom has been applied.
        EventLogger.logEvent(name, "view", String.valueOf(graph.getViewStart()) + ":" + graph.getViewWidth());
    }
}
