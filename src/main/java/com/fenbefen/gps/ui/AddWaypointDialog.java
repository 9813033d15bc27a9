package com.fenbefen.gps.ui;

import android.os.Bundle;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.FlingGestureLayer;

/**
 * Dialog around the add-waypoint widget. The widget is handed to the activity and registered as a
 * GPS service listener until the dialog is dismissed.
 */
public final class AddWaypointDialog extends BaseDialog {

    FlingGestureLayer waypointSource;

    /**
     * Create a new dialog to add a waypoint.
     */
    public AddWaypointDialog(MainActivity activity, Bundle savedInstanceState,
            FlingGestureLayer waypointSource) {
        super(activity, R.layout.add_waypoint);
        this.waypointSource = waypointSource;
        // R.id.top in the add_waypoint layout must be an AddWaypointWidget, or this cast throws.
        AddWaypointWidget widget = (AddWaypointWidget) findViewById(R.id.top);
        widget.init(savedInstanceState, activity, new AddWaypointConfirmListener(this, widget));
        activity.setAddWaypointWidget(widget);
        setOnDismissListener(new AddWaypointDismissListener(this, activity));
        GPSService.addListener(widget);
    }

    @Override
    protected void onStop() {
        GPSService.removeListener((AddWaypointWidget) findViewById(R.id.top));
        super.onStop();
    }

}
