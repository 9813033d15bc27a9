/*
 * Runnable that builds a dialog from the waypoint layout, fills its WaypointCell content with the
 * activity's target, makes the dialog the cell's listener and shows it. It relies on the layout's
 * content view being a WaypointCell.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.BaseDialog;
import com.fenbefen.gps.ui.WaypointCell;

final class WaypointDialogRunnable implements Runnable {
	final MainActivity activity;

	WaypointDialogRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        BaseDialog dialog = new BaseDialog(activity, R.layout.dlg_waypoint);
        WaypointCell cell = (WaypointCell) dialog.getContentView();
        cell.setWaypoint(activity.target);
        cell.setListener(dialog);
        dialog.show();
    }
}
