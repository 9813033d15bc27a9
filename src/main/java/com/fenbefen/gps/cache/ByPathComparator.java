/*
 * Orders GpsFile entries by absolute path string, case-sensitively; any entry that is not a
 * GpsFile makes the cast fail.
 */
package com.fenbefen.gps.cache;

import java.util.Comparator;

final class ByPathComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        GpsFile f1 = (GpsFile) o1;
        GpsFile f2 = (GpsFile) o2;
        return f1.getFile().getAbsolutePath().compareTo(f2.getFile().getAbsolutePath());
    }

}
