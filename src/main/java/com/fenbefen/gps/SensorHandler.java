package com.fenbefen.gps;

import android.location.Location;

import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.dashboard.DashboardManager;

final class SensorHandler implements FloatValueListener {

    long lastBaroTime;

    long lastCompassTime;

    int baroSamples;
    final MainActivity activity;

    SensorHandler(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void onPitchChanged(float f) {
        long l = System.currentTimeMillis();
        // Milliseconds since the last compass or baro callback, because both handlers update
        // lastCompassTime.
        int i = (int) (l - lastCompassTime);
        lastCompassTime = l;
        // Wraps the heading into 0..360: -30 becomes 330, and 725 becomes 5.
        for (; f < 0.0F; f += 360F) {
        }
        for (; f > 360F; f -= 360F) {
        }
        DashboardManager dashboardmanager = activity.glView.getRenderer().getDashboardManager();
        dashboardmanager.setDoubleValue(f, Measurement.compass, i);
        // In compass mode the map turns against the heading.
        MapController.getInstance().rotateBy(f);
        Location location = GPSService.getLastLocation();
        if (location != null) {
            MainActivity.updateGauges(dashboardmanager, location, f, GPSService.getBaroAltitude(), i);
        }
    }

    @Override
    public final void onRollChanged(float f) {
        long l = System.currentTimeMillis();
        int i = (int) (l - lastCompassTime);
        lastCompassTime = l;
        l = System.currentTimeMillis();
        int j;
        // The first baro reading assumes 100 ms; later ones average over all samples, so 5000 ms
        // after the first over 10 samples gives 500.
        if (lastBaroTime == 0L) {
            lastBaroTime = l;
            j = 100;
        } else {
            j = (int) ((l - lastBaroTime) / (long) baroSamples);
        }
        baroSamples++;
        DashboardManager dashboardmanager = activity.glView.getRenderer().getDashboardManager();
        dashboardmanager.setDoubleValue(f, Measurement.baro_altitude, j);
        Location location = GPSService.getLastLocation();
        if (location != null) {
            // The heading comes from GPSService here, not from a compass value.
            MainActivity.updateGauges(dashboardmanager, location, GPSService.getCompassBearing(true), f, i);
        }
    }
}
