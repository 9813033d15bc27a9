/*
 * Builds a TrackObject for each node; the node must be a Poi, or the cast throws
 * ClassCastException.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.Poi;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

final class TrackObjectFactory extends StateFactory {

    @Override
    public Scene createState(ComponentBase b, TreeNode cc) {
        return new TrackObject(b, (Poi) cc);
    }
}
