package com.fenbefen.gps.render;

import android.location.Location;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.gl.RenderQuality;

/**
 * Turns the track into line segments for a bounding box. Each rebuild fills pending and swaps it
 * with current under the object lock, so getCurrent sees a finished MapState. The swapped-out
 * state is overwritten by the next rebuild.
 */
public final class RouteProjector {

    final TileLoader renderQueue;

    MapState current;

    MapState pending;

    Track track;

    public RouteProjector(TileLoader tileloader) {
        current = new MapState();
        pending = new MapState();
        renderQueue = tileloader;
    }

    /**
     * Needs setTrack first. Must not run on two threads at once, because pending is written
     * without a lock.
     */
    public final void rebuild(BoundingBox boundingbox, boolean flag) {
        MapState mapstate;
        mapstate = pending;
        Track track1 = track;
        mapstate.offsetY = 0.0F;
        mapstate.offsetX = 0.0F;
        mapstate.track = track1;
        mapstate.bounds.set(boundingbox);
        mapstate.expandedBounds.expand(boundingbox, 2D);
        mapstate.scale = boundingbox.getZoomLevel();
        mapstate.geometry.clear();
        mapstate.projectedA.copyFrom(boundingbox.topLeft);
        double d = mapstate.projectedA.getPixelX(mapstate.scale);
        double d_2 = mapstate.projectedA.getPixelY(mapstate.scale);
        mapstate.projectedA.copyFrom(boundingbox.bottomRight);
        double d_3 = mapstate.projectedA.getPixelX(mapstate.scale);
        double d_4 = mapstate.projectedA.getPixelY(mapstate.scale);
        // Positions are scaled to the box as x = (px - left) / width, so the box spans 0..1 and
        // its pixel centre gives 0.5.
        double d_5 = d_3 - d;
        double d_6 = d_4 - d_2;
        int i = track1.getLocationCount();
        double d_7 = 3.4028234663852886E+38D;
        double d_8 = 3.4028234663852886E+38D;
        boolean flag1 = false;
        int j = 0;
        float f = 0.0F;
        // The nearest-point search runs when forced or when none was found yet. It is skipped
        // without a GPS fix.
        if (mapstate.nearestLocation == null) {
            flag = true;
        }
        Location location = null;
        if (flag) {
            location = GPSService.getLastLocation();
            if (location != null) {
                mapstate.nearestLocation = null;
                mapstate.minDistance = 3.4028234663852886E+38D;
            } else {
                flag = false;
            }
        }
        for (int k = 0; k < i; k++) {
            Location location1 = track1.getLocation(k);
            double d_9 = location1.getLatitude();
            double d_10 = location1.getLongitude();
            boolean flag2;
            double d_11;
            double d_12;
            BoundingBox boundingbox1 = mapstate.expandedBounds;
            // A point counts as visible inside expandedBounds, the box expanded with factor 2.
            if (!(d_10 < boundingbox1.topLeft.getLongitude()) && !(d_10 > boundingbox1.bottomRight.getLongitude())) {
                if (!(d_9 < boundingbox1.bottomRight.getLatitude()) && !(d_9 > boundingbox1.topLeft.getLatitude())) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
            } else {
                flag2 = false;
            }
            // Two invisible points in a row emit nothing, and the first point starts the line. The latest
            // such point is kept in projectedB and projected only once a visible point follows.
            if (!flag2 && !flag1 || k == 0) {
                mapstate.projectedB.setLatLng(d_9, d_10);
                j = 1;
                d_11 = d_7;
                d_12 = d_8;
            } else {
                mapstate.projectedA.setLatLng(d_9, d_10);
                double d_13 = mapstate.projectedA.getPixelX(mapstate.scale);
                double d_14 = mapstate.projectedA.getPixelY(mapstate.scale);
                d_11 = (d_13 - d) / d_5;
                d_12 = (d_14 - d_2) / d_6;
                if (j != 0) {
                    double d_15 = mapstate.projectedB.getPixelX(mapstate.scale);
                    double d_16 = mapstate.projectedB.getPixelY(mapstate.scale);
                    j = 0;
                    d_7 = (d_15 - d) / d_5;
                    d_8 = (d_16 - d_2) / d_6;
                }
                // A segment needs a change of at least 0.001 on either axis; otherwise its start
                // carries forward, so short steps merge.
                if (Math.abs(d_11 - d_7) >= 0.001000000047497451D || Math.abs(d_12 - d_8) >= 0.001000000047497451D) {
                    mapstate.geometry.add((float)d_7);
                    mapstate.geometry.add((float)d_8);
                    mapstate.geometry.add(0.0F);
                    mapstate.geometry.add((float)d_11);
                    mapstate.geometry.add((float)d_12);
                    mapstate.geometry.add(0.0F);
                } else {
                    d_11 = d_7;
                    d_12 = d_8;
                }
            }
            if (flag) {
                // Distance is checked on every (maxSteps + 1)th point: with 10 that is points 0,
                // 11, 22 and so on.
                if (f <= 0.0F) {
                    f = mapstate.maxSteps;
                    double d_17 = location1.distanceTo(location);
                    if (d_17 < mapstate.minDistance) {
                        mapstate.minDistance = d_17;
                        mapstate.nearestLocation = location1;
                    }
                } else {
                    f--;
                }
            }
            d_7 = d_11;
            d_8 = d_12;
            flag1 = flag2;
        }

        synchronized (this) {
            MapState m = current;
            current = pending;
            pending = m;
        }
        renderQueue.requestRender(RenderQuality.GENERIC, true);
    }

    public final synchronized MapState getCurrent() {
        return current;
    }

    public final void setTrack(Track track1) {
        track = track1;
    }
}
