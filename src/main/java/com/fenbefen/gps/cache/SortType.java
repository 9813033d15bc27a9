/*
 * Sort orders for the files list; next steps through them in declaration order and wraps.
 */
package com.fenbefen.gps.cache;

public enum SortType {
    ByName,
    ByDate,
    ByPath;


    public static SortType next(SortType sortType) {
        int ordinal = sortType.ordinal()+1;
        if(ordinal >= values().length) ordinal = 0;
        return values()[ordinal];
    }
}
