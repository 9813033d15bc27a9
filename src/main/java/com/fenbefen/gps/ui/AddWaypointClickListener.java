/*
 * Forwards a click on its view to the widget's pasteCoords() and holds no state of its own.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class AddWaypointClickListener implements View.OnClickListener {
    final AddWaypointWidget widget;

    AddWaypointClickListener (AddWaypointWidget widget) {
        this.widget = widget;
    }
    
    public final void onClick(View view) {
        widget.pasteCoords ();
    }
}
