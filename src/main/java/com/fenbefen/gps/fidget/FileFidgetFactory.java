/*
 * Creates a FileFidget for a tree item, which must be a GpsFile; unlike the bearing factory, it
 * registers no listener.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

final class FileFidgetFactory extends StateFactory {
	@Override
	public Scene createState(ComponentBase screen, TreeNode item) {

		FileFidget fidget = new FileFidget(screen, (GpsFile) item);
		return fidget;
	}
}
