package com.fenbefen.gps.common;

/**
 * The constant name is the JSON key, and the ordinal is the cache index. Renaming a constant
 * orphans its stored value.
 */
public enum PrefKey {
    /** value: Boolean */
    IsImperial(ValueType.BOOLEAN),
    /** value: String */
    MapTypeId(ValueType.STRING),
    /** value: BoundingBox */
    CurrentArea(ValueType.LAT_LON_RECT),
    /** value: String */
    SortType(ValueType.STRING),
    /** value: Long */
    LastAGPSForceUpdate(ValueType.LONG),
    /** value: Long */
    AGPSAutoUpdateInterval(ValueType.LONG),
    /** value: Boolean */
    DefaultContentDownloaded(ValueType.BOOLEAN),
    /** value: string */
    DashBoardName(ValueType.STRING),
    ;
    final ValueType type;

    PrefKey(ValueType type) {
        this.type = type;
    }
}
