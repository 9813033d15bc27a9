package com.fenbefen.gps.cache;

/**
 * Actions carried by CommandNode and returned from its getCommand().
 */
public enum Command {
	SETTINGS, RECORD_TRACK, ADD_WAYPOINT, GPS_OFF, EXPORT, SHARE, CLOSE, SELECT_ALL_ACTIVE, DELETE, SELECT_ALL_FILES, SORT, MORE, LESS, MAP_MODE, MAP_TYPE, ZOOM_IN, ZOOM_OUT, ENABLE_MOCK, DISABLE_MOCK
}
