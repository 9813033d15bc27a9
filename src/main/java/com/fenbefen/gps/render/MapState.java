/*
 * Holds one frame of projected route data for the renderer: the box it was built for, a wider test
 * box, the zoom scale, a flat list of line vertices, and the route point nearest to the last GPS
 * fix. RouteProjector fills one instance while the other is being read, then swaps them.
 */
package com.fenbefen.gps.render;

import android.location.Location;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.util.FloatList;

public final class MapState {

    /**
     * bounds is the box given to rebuild; rebuild tests track points against expandedBounds.
     */
    final BoundingBox bounds = new BoundingBox();
    final BoundingBox expandedBounds = new BoundingBox();

    double scale;

    FloatList geometry;

    Track track;
    final GeoPoint projectedA = new GeoPoint();
    final GeoPoint projectedB = new GeoPoint();

    float offsetX;

    float offsetY;

    Location nearestLocation;

    /**
     * Distance in metres to nearestLocation; it is reset only when a new search starts.
     */
    double minDistance;

    int maxSteps;

    public MapState() {
        geometry = new FloatList();
        // RouteProjector uses maxSteps as the spacing between sampled points in the nearest-point
        // search.
        maxSteps = 10;
    }

    /**
     * Shifts every vertex by the change from the stored offset, so passing absolute offsets is
     * safe to repeat: from offset 0, translate(5,2) adds 5 and 2, then translate(6,2) adds only 1
     * and 0. Returns false when the offset did not change.
     */
    public final boolean translate(float x, float y) {
        float dx = x - offsetX;
        float dy = y - offsetY;
        int i = 0;
        boolean moved = false;
        if (dx != 0.0F || dy != 0.0F) {
            i = 0;
        } else {
            return moved;
        }
        int size = geometry.getSize();
        float vertices[] = geometry.getData();
        do {
            if (i < size) {
                vertices[i] += dx;
                vertices[i + 1] += dy;
                // Vertices are x,y,z triples, and the z value is left as it is.
                i += 3;
            } else {
                offsetX = x;
                offsetY = y;
                return true;
            }
        }while (true);
    }

    public final Location getNearestLocation() {
        return nearestLocation;
    }

    public final float[] getVertices() {
        return geometry.toArray();
    }

    public final double getScale() {
        return scale;
    }

    public final BoundingBox getBounds() {
        return bounds;
    }
}
