/*
 * Tips whose remaining show counts Preferences keeps, stored by name and indexed by ordinal.
 */
package com.fenbefen.gps.common;

public enum UiTip {
    ACTIVE_ABOUT,
    FILES_ABOUT,
    MAP_ABOUT,
    IMPORTING_FILE,
    MAP_SELECTED,
}
