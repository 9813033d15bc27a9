package com.fenbefen.gps.render;

import java.util.Comparator;

/**
 * Sorts higher lastUsedZoom first, so the lowest-lastUsedZoom tiles end up last.
 */
final class AgeComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        Tile tile = (Tile) obj;
        Tile otherTile = (Tile) obj1;
        int zoom = tile.lastUsedZoom;
        int otherZoom = otherTile.lastUsedZoom;
        if (zoom > otherZoom) {
            return -1;
        }
        return zoom != otherZoom ? 1 : 0;
    }
}
