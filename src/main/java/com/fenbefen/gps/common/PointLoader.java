/*
 * Turns a fetched point into a new track-group waypoint with no photo or type, then marks the
 * group changed.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.CachePoint;
import com.fenbefen.gps.cache.Waypoint;

/**
 * Puts a fetched point on the map as a waypoint of the track group.
 */
public final class PointLoader
{
    public static void load(CachePoint point)
    {
        new Waypoint(GPSService.getTrackGroup(), point.getLocation(), point.getName(), null, null);
        GPSService.getTrackGroup().markChanged();
    }
}
