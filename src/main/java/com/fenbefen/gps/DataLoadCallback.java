package com.fenbefen.gps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback invoked with the loaded data when loading is complete.
 */
public interface DataLoadCallback {

	/**
	 * Both arguments are raw types, so the receiver must know the element types.
	 */
	void onDataLoaded(HashMap progressMap, ArrayList waypoints);

}
