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
        DashboardManager dashboardmanager = activity.glView.getRenderer().getDashboardManager();
        GPSService gpsservice = GPSService.getInstance();
        // Nothing is updated while GPSService has no instance.
        if (gpsservice != null) {
            int i = gpsservice.getSatellitesInFix();
            int j = gpsservice.getSatellitesInView();
            dashboardmanager.setIntValue(j, Measurement.num_satellites);
            dashboardmanager.setIntValue(i, Measurement.num_satellites_in_fix);
            // Combined text reads fix/view: 7 satellites in fix out of 12 in view gives 7/12.
            dashboardmanager.setText((new StringBuilder(String.valueOf(i))).append("/").append(j).toString(), Measurement.num_satellites_combined);
        }
    }
}
