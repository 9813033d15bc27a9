/*
 * Animation listener for a WaypointCell. When the animation ends, the cell is set to GONE and
 * takes no layout space, and the cell's listener is dismissed when one is set. Start and repeat do
 * nothing.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * At the end of the exit animation the cell is gone, and the dialog showing it, if any, is
 * dismissed.
 */
final class WaypointCellHideAnimationListener implements Animation.AnimationListener {
    final WaypointCell cell;

    WaypointCellHideAnimationListener (WaypointCell cell) {
        this.cell = cell;
    }

    public final void onAnimationStart (Animation animation) {}

    public final void onAnimationRepeat (Animation animation) {}

    public final void onAnimationEnd (Animation animation) {
        cell.setVisibility (View.GONE);
        if (cell.listener != null) {
            cell.listener.dismiss ();
        }
    }
}
