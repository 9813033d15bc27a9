/*
 * Moves the map to the location captured at construction, and records a go_to_track_loc analytics
 * event through Flurry on each click.
 */
package com.fenbefen.gps.ui;

import android.location.Location;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.common.MapController;

final class TrackLocationClickListener implements View.OnClickListener {
    private final Location location;

    TrackLocationClickListener (Location loc) {
        location = loc;
    }
    
    public final void onClick (View v) {
        MapController.getInstance().moveTo (location);
        FlurryAgent.logEvent("go_to_track_loc");
    }
}
