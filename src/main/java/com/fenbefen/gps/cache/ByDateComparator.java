/*
 * Orders GpsFile entries newest first by modification time; d1 < d2 returns 1, putting the later
 * file ahead.
 */
package com.fenbefen.gps.cache;

import java.util.Comparator;

final class ByDateComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        GpsFile f1 = (GpsFile) o1;
        GpsFile f2 = (GpsFile) o2;
        long d1 = f1.getFile().lastModified();
        long d2 = f2.getFile().lastModified();
        return d1 == d2 ? 0 : d1 < d2 ? 1 : -1;
    }

}
