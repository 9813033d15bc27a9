/*
 * Builds a WaypointObject for each node, which must be a Waypoint, and adds it as a location
 * listener when the GPS service exists.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

final class WaypointObjectFactory extends StateFactory {

    @Override
    public Scene createState(ComponentBase b, TreeNode cc) {
        WaypointObject w = new WaypointObject(b, (Waypoint) cc);

        GPSService s = GPSService.getInstance();
        if (s != null) {
            s.addLocationListener(w);
        }
        // registered is set even when no service was found, so the scene does not try to remove
        // itself on a later update.
        w.registered = true;
        return w;
    }
}
