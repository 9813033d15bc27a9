/*
 * Node kinds that TreeNode subclasses return from getType().
 */
package com.fenbefen.gps.cache;

public enum NodeType {
	TRACK, WAYPOINT, HOLDER, COMMAND, FILES, FILE, FOLDERS, FOLDER, POI, POI_HOLDER

}
