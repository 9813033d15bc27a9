package com.fenbefen.gps.render;

import java.util.Comparator;

/**
 * Sorts higher expiry first, so the lowest-expiry tiles end up last.
 */
final class AgeComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        Tile tile = (Tile) obj;
        Tile tile1 = (Tile) obj1;
        int i = tile.expiry;
        int j = tile1.expiry;
        if (i > j) {
            return -1;
        }
        return i != j ? 1 : 0;
    }
}
