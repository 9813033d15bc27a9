/*
 * Runnable that puts the activity's current target into the waypoint cell of its layout; it must
 * run on the UI thread because it touches a view.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.WaypointCell;

final class WaypointCellUpdater implements Runnable {
	final MainActivity activity;

	WaypointCellUpdater(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
       ((WaypointCell) activity.findViewById(R.id.cell_waypoint)).setWaypoint(activity.target);
    }
}
