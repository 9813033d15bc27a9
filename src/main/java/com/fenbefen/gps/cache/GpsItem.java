/*
 * Base class for named map items that can be shown or hidden and that remember their
 * ResourceSource and the GpsFile they came from. Subclasses supply timestamps and tree structure.
 */
package com.fenbefen.gps.cache;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.format.ResourceSource;

public abstract class GpsItem extends Selectable {

	String name;
	ResourceSource dataSource;
	public abstract void setTimestamp(long timestamp);
	public abstract long getTimestamp();
	boolean visible = true;
	GpsFile sourceFile;

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * The XOR is true only when the flag really flips, and only then is the track layer redrawn.
	 * The new flag is pushed down to every GpsItem child. Hiding the item that MapController holds
	 * as the current waypoint clears that selection.
	 */
	public final void setVisible(boolean visible) {
		boolean changed = this.visible ^ visible;
		this.visible = visible;
		for (TreeNode child: getChildren()) {
			if (child instanceof GpsItem) {
				((GpsItem)child).setVisible(visible);
			}
		}

		if (changed) {
			final MapRenderer map = FidgetApplication.getActiveMapView();
			if (map != null) {
				map.getTrackLayer().requestRedraw();
			}
		}

		markChanged();

		// If waypoint wouldn't be visible, unselect it
		final MapController mapController = MapController.getInstance();
		if (!visible && mapController.getCurrentWaypoint() == this) {
			mapController.setCurrentWaypoint((Waypoint)null, false);
		}
	}

	public final void setDataSource(ResourceSource dataSource) {
		this.dataSource = dataSource;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
		markChanged();
	}

	public final GpsFile getSourceFile() {
		return sourceFile;
	}

	public final void setSourceFile(GpsFile sourceFile) {
		this.sourceFile = sourceFile;
	}
}
