/*
 * Turns the add-waypoint form into a waypoint, stored under the typed name through
 * GPSService.addWaypoint. The location is either the service's last known location, when the
 * coordinate field is empty, or coordinates parsed from the field. On success the widget's
 * callback runs.
 */
package com.fenbefen.gps.ui;

import android.location.Location;
import android.view.View;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.gl.ToastUtil;

final class AddWaypointSubmitListener implements View.OnClickListener {
    final AddWaypointWidget widget;

    AddWaypointSubmitListener (AddWaypointWidget widget) {
        this.widget = widget;
    }
    
    public final void onClick(View view) {
        final Location source;
        final String coords = widget.coordsEdit.getText ().toString();
        // an empty coordinate field means "use the current location"
        if (coords.length () == 0) {
            source = GPSService.getLastLocation ();
        } else {
            source = null;
        }
        // parseCoordinates is always called, even on empty text, because it is the left operand;
        // with empty text and a last fix, the fix wins. If the text is empty and there is no last
        // location, or non-empty text fails to parse, the toast is shown and the callback does not
        // run.
        if (widget.coordParser.parseCoordinates (coords) || source != null) {
            Location loc;
            if (source != null) {
                loc = source;
            } else {
                // Typed coordinates get a Location with the provider string ManualInput, carrying
                // only latitude and longitude.
                loc = new Location ("ManualInput");
                loc.setLatitude(widget.coordParser.getLatitude ());
                loc.setLongitude(widget.coordParser.getLongitude ());
            }
            GPSService.addWaypoint (loc, widget.waypointName.getText ().toString());
            widget.listener.execute ();
        } else {
            ToastUtil.showToast(FidgetApplication.getInstance(), "Coordinate format is incorrect");
        }
    }
}
