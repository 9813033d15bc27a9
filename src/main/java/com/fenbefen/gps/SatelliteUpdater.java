/*
 * Copies satellite counts from the running GPS service into the dashboard: satellites in view,
 * satellites used in the fix, and a combined fix/view text. When no service instance exists, the
 * dashboard is left unchanged.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.dashboard.DashboardManager;

final class SatelliteUpdater implements Runnable {

    final MainActivity activity;

    SatelliteUpdater(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        DashboardManager dashboard = activity.glView.getRenderer().getDashboardManager();
        GPSService service = GPSService.getInstance();
        if (service != null) {
            int inFix = service.getSatellitesInFix();
            int inView = service.getSatellitesInView();
            dashboard.setIntValue(inView, Measurement.num_satellites);
            dashboard.setIntValue(inFix, Measurement.num_satellites_in_fix);
            // Example: 7 satellites in the fix and 11 in view produce the text 7/11.
            dashboard.setText((new StringBuilder(String.valueOf(inFix))).append("/").append(inView).toString(), Measurement.num_satellites_combined);
        }
    }
}
