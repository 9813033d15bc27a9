/*
 * Starts the widget's camera through launchCamera() when its view is clicked.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class AddWaypointToggleClickListener implements View.OnClickListener {
    final AddWaypointWidget widget;

    AddWaypointToggleClickListener (AddWaypointWidget widget) {
        this.widget = widget;
    }
    
    public final void onClick(View view) {
        widget.launchCamera ();
    }
}
