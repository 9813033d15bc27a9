/*
 * Offline map source; it is not a TileUrlMapSource, so the cache scanner ignores it.
 */
package com.fenbefen.gps.tilecache;

public final class OfflineMapSource extends MapSource {

    public OfflineMapSource()
    {
        super("Off-Line OSM Map", "offline", "OpenStreetMaps");
    }

    @Override
    public final boolean isOnline()
    {
        return false;
    }
}
