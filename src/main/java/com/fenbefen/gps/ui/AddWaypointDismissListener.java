/*
 * When the dialog is dismissed, resets the dialog's waypoint source if one is set, and clears the
 * activity's add-waypoint widget by passing null.
 */
package com.fenbefen.gps.ui;

import android.content.DialogInterface;

import com.fenbefen.gps.MainActivity;

final class AddWaypointDismissListener implements DialogInterface.OnDismissListener {
    private final MainActivity activity;
    final AddWaypointDialog dialog;

    AddWaypointDismissListener (AddWaypointDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }
    
    public final void onDismiss(DialogInterface dlg) {
        // A dialog without a waypoint source skips the reset, but the widget reference is cleared
        // either way.
        if (dialog.waypointSource != null) {
            dialog.waypointSource.resetState ();
        }
        activity.setAddWaypointWidget (null);
    }
}
