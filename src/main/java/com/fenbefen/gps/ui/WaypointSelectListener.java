/*
 * Selects a waypoint by name from a list row: each click sends the name to the service and moves
 * the yellow highlight to the clicked row. The widget's contentView field holds the highlighted
 * row and is shared by every listener on that widget, so one row is highlighted at a time.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.free.R;

final class WaypointSelectListener implements View.OnClickListener {
    final AddWaypointWidget widget;
    String waypointName;

    public WaypointSelectListener(AddWaypointWidget widget, String name) {
        this.widget = widget;
        this.waypointName = name;
    }
    
    public final void onClick(View view) {
        AddWaypointWidget.sendToService(waypointName);
        // Clicking the highlighted row again sends the name again but leaves the colours alone.
        if (widget.contentView != view) {
            if (widget.contentView != null) {
                widget.contentView.setBackgroundResource (android.R.color.transparent);
            }
            view.setBackgroundResource (R.color.std_yellow);
        }
        widget.contentView = view;
    }
}
