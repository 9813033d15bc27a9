/*
 * Two states of a GpsFile; rebuildSortedList lists only ON_DISK entries.
 */
package com.fenbefen.gps.cache;

public enum FileState {
    OPENED, ON_DISK;
}
