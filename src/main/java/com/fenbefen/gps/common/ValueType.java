/*
 * Kinds that Preferences uses to read, cache and write each PrefKey's JSON value.
 */
package com.fenbefen.gps.common;

public enum ValueType {
    BOOLEAN, LONG, STRING, LAT_LON_RECT,
}
