/*
 * Runnable that creates an AddWaypointDialog for the held activity, with both other arguments
 * null, and shows it; the ADD_WAYPOINT command posts it through runOnUiThread.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.ui.AddWaypointDialog;

final class ShowOptionsDialogTask implements Runnable {
        final MapCommandController owner;
        private final MainActivity activity;

		ShowOptionsDialogTask(final MapCommandController _owner, final MainActivity parent) {
			owner = _owner;
			activity = parent;
		}
	
		@Override
		public final void run() {
			final AddWaypointDialog waypointDialog = new AddWaypointDialog(activity, null, null);
			waypointDialog.show();
		}
	
	}
