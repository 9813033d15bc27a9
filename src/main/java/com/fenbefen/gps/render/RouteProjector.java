/*
 * Turns the current track into line segments for the map view. rebuild projects each track point
 * to pixels at the box's zoom and normalizes it so the box spans 0..1 on each axis. It keeps only
 * segments near the view and can look for the sampled point closest to the last GPS fix. It fills
 * the pending MapState, swaps it with current under the object lock, then asks the tile loader to
 * redraw. rebuild dereferences the track directly, so setTrack must come first, and rebuild must
 * not run on two threads at once because both would write pending.
 */
package com.fenbefen.gps.render;

import android.location.Location;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.gl.RenderQuality;

public final class RouteProjector {

    final TileLoader renderQueue;

    /**
     * The state handed to readers; only the swap at the end of rebuild replaces it.
     */
    MapState current;

    /**
     * Scratch state that rebuild writes into; after a swap it holds the previous frame, which the
     * next rebuild overwrites.
     */
    MapState pending;

    Track track;

    public RouteProjector(TileLoader tileloader) {
        current = new MapState();
        pending = new MapState();
        renderQueue = tileloader;
    }

    public final void rebuild(BoundingBox boundingbox, boolean searchNearest) {
        MapState mapstate;
        mapstate = pending;
        Track currentTrack = track;
        // Offsets go back to zero because the new vertices are built untranslated, and later
        // translate calls shift them relative to zero.
        mapstate.offsetY = 0.0F;
        mapstate.offsetX = 0.0F;
        mapstate.track = currentTrack;
        mapstate.bounds.set(boundingbox);
        mapstate.expandedBounds.expand(boundingbox, 2D);
        mapstate.scale = boundingbox.getZoomLevel();
        mapstate.geometry.clear();
        mapstate.projectedA.copyFrom(boundingbox.topLeft);
        // left and top come from topLeft, and right and bottom from bottomRight, all at the same
        // scale; together they form the frame that normalizes every point.
        double left = mapstate.projectedA.getPixelX(mapstate.scale);
        double top = mapstate.projectedA.getPixelY(mapstate.scale);
        mapstate.projectedA.copyFrom(boundingbox.bottomRight);
        double right = mapstate.projectedA.getPixelX(mapstate.scale);
        double bottom = mapstate.projectedA.getPixelY(mapstate.scale);
        double width = right - left;
        double height = bottom - top;
        int count = currentTrack.getLocationCount();
        double prevX = 3.4028234663852886E+38D;
        double prevY = 3.4028234663852886E+38D;
        boolean prevVisible = false;
        int startPending = 0;
        float countdown = 0.0F;
        // A buffer with no nearest point forces a search; because buffers alternate, this is the
        // value left by the rebuild before the last one.
        if (mapstate.nearestLocation == null) {
            searchNearest = true;
        }
        Location lastFix = null;
        if (searchNearest) {
            lastFix = GPSService.getLastLocation();
            if (lastFix != null) {
                // The old result is cleared only when a fix exists; without a fix the search is
                // skipped and the previous nearest point stays.
                mapstate.nearestLocation = null;
                mapstate.minDistance = 3.4028234663852886E+38D;
            } else {
                searchNearest = false;
            }
        }
        for (int k = 0; k < count; k++) {
            Location point = currentTrack.getLocation(k);
            double lat = point.getLatitude();
            double lon = point.getLongitude();
            boolean visible;
            double x;
            double y;
            BoundingBox expanded = mapstate.expandedBounds;
            // A point counts as visible inside expandedBounds, the box expanded with factor 2.
            if (!(lon < expanded.topLeft.getLongitude()) && !(lon > expanded.bottomRight.getLongitude())) {
                if (!(lat < expanded.bottomRight.getLatitude()) && !(lat > expanded.topLeft.getLatitude())) {
                    visible = true;
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
            // Two invisible points in a row emit nothing, and the first point starts the line. The latest
            // such point is kept in projectedB and projected only once a visible point follows.
            if (!visible && !prevVisible || k == 0) {
                mapstate.projectedB.setLatLng(lat, lon);
                startPending = 1;
                x = prevX;
                y = prevY;
            } else {
                mapstate.projectedA.setLatLng(lat, lon);
                double px = mapstate.projectedA.getPixelX(mapstate.scale);
                double py = mapstate.projectedA.getPixelY(mapstate.scale);
                // Example: with left 1000 and width 500, a point at pixel x 1250 gives x 0.5;
                // points inside the wider box but outside the original land below 0 or above 1.
                x = (px - left) / width;
                y = (py - top) / height;
                // The held invisible point becomes the segment start, so a line entering the view
                // begins at its real previous point and not at the first visible one.
                if (startPending != 0) {
                    double startPx = mapstate.projectedB.getPixelX(mapstate.scale);
                    double startPy = mapstate.projectedB.getPixelY(mapstate.scale);
                    startPending = 0;
                    prevX = (startPx - left) / width;
                    prevY = (startPy - top) / height;
                }
                // A segment needs a change of at least 0.001 on either axis; otherwise its start
                // carries forward, so short steps merge.
                if (Math.abs(x - prevX) >= 0.001000000047497451D || Math.abs(y - prevY) >= 0.001000000047497451D) {
                    // Each segment adds two x,y,z vertices with z 0, six floats in all, which
                    // matches the three-float stride translate walks.
                    mapstate.geometry.add((float)prevX);
                    mapstate.geometry.add((float)prevY);
                    mapstate.geometry.add(0.0F);
                    mapstate.geometry.add((float)x);
                    mapstate.geometry.add((float)y);
                    mapstate.geometry.add(0.0F);
                } else {
                    x = prevX;
                    y = prevY;
                }
            }
            if (searchNearest) {
                if (countdown <= 0.0F) {
                    // Only every eleventh point is measured: a sample sets countdown to 10 and the
                    // next 10 points count it down, so points 0, 11, 22 and so on are checked.
                    countdown = mapstate.maxSteps;
                    // distanceTo returns metres; a strictly smaller distance wins, so on a tie the
                    // earlier point is kept.
                    double distance = point.distanceTo(lastFix);
                    if (distance < mapstate.minDistance) {
                        mapstate.minDistance = distance;
                        mapstate.nearestLocation = point;
                    }
                } else {
                    countdown--;
                }
            }
            prevX = x;
            prevY = y;
            prevVisible = visible;
        }

        // The swap uses the same lock as getCurrent, so a reader gets either the old state or the
        // finished new one.
        synchronized (this) {
            MapState m = current;
            current = pending;
            pending = m;
        }
        // The render request comes after the swap, so the redraw picks up the new geometry.
        renderQueue.requestRender(RenderQuality.GENERIC, true);
    }

    public final synchronized MapState getCurrent() {
        return current;
    }

    /**
     * Takes effect at the next rebuild; the current state keeps the track it was built from.
     */
    public final void setTrack(Track track) {
        this.track = track;
    }
}
