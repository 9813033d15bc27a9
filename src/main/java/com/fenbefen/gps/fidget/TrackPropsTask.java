/*
 * Opens the track properties dialog on the activity. It inflates the dlg_track layout, binds the
 * track to the dialog's TrackCell and makes the dialog the cell's listener. It then shows the
 * dialog and logs an event carrying the track's location count.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.EventLogger;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.BaseDialog;
import com.fenbefen.gps.ui.TrackCell;

final class TrackPropsTask implements Runnable {
    private final Track track;
    private final MainActivity activity;
    final BearingFidget scene;

    TrackPropsTask(BearingFidget scene, MainActivity activity, Track track) {
        this.scene = scene;
        this.activity = activity;
        this.track = track;
    }

    public final void run() {
        BaseDialog d = new BaseDialog(activity, R.layout.dlg_track);
        // The dlg_track content view must be a TrackCell for this cast to hold.
        TrackCell c = ((TrackCell) d.getContentView());
        c.setTrack(track);
        c.setListener(d);
        d.show();
        EventLogger.logEvent("open_track_props", "size", Integer.toString(track.getLocationCount()));
    }
}
