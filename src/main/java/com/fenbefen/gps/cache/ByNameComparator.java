/*
 * Orders GpsFile entries by bare file name with case-sensitive String.compareTo, ignoring their
 * directories.
 */
package com.fenbefen.gps.cache;

import java.util.Comparator;

final class ByNameComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        GpsFile f1 = (GpsFile) o1;
        GpsFile f2 = (GpsFile) o2;
        return f1.getFile().getName().compareTo(f2.getFile().getName());
    }

}
