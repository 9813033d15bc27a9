/*
 * Handles the stop button: it tells the GPS service that its client closed, then runs the widget's
 * completion callback.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.GPSService;

final class AddWaypointStopClickListener implements View.OnClickListener {
    final AddWaypointWidget widget;

    AddWaypointStopClickListener (AddWaypointWidget widget) {
        this.widget = widget;
    }
    
    public final void onClick(View stopButton) {
        // getInstance() can return null, and then the service notice is skipped while the widget
        // callback below still runs.
        GPSService svc = GPSService.getInstance ();
        if (svc != null) {
            svc.onClientClosed ();
        }
        widget.listener.execute ();
    }
}
