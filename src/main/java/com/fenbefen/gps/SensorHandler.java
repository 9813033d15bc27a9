/*
 * Feeds compass and barometric readings to the dashboard and the map. Each callback measures the
 * milliseconds since the previous callback of either kind and passes that interval to the
 * dashboard. When the GPS service has a last location, it also refreshes the gauges with the
 * newest bearing and altitude. Both callbacks share lastCompassTime, so the interval is measured
 * from whichever sensor reported last.
 */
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
    public final void onCompassChanged(float bearing) {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastCompassTime);
        lastCompassTime = now;
        // Brings the bearing into 0..360 by whole turns: -30 becomes 330 and 370 becomes 10.
        for (; bearing < 0.0F; bearing += 360F) {
        }
        for (; bearing > 360F; bearing -= 360F) {
        }
        DashboardManager dashboard = activity.glView.getRenderer().getDashboardManager();
        dashboard.setDoubleValue(bearing, Measurement.compass, delta);
        // In compass mode the map turns against the heading.
        MapController.getInstance().rotateBy(bearing);
        Location location = GPSService.getLastLocation();
        if (location != null) {
            // updateGauges gets the fresh bearing together with the service's last barometric
            // altitude.
            MainActivity.updateGauges(dashboard, location, bearing, GPSService.getBaroAltitude(), delta);
        }
    }

    @Override
    public final void onBaroAltitudeChanged(float altitude) {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastCompassTime);
        // The barometer callback also moves lastCompassTime, so the next compass interval is
        // measured from this reading.
        lastCompassTime = now;
        now = System.currentTimeMillis();
        int baroDelta;
        // lastBaroTime is set only on the first reading, so later readings get the average
        // interval since then: readings at 0, 500 and 900 ms give 100, 500 and 450.
        if (lastBaroTime == 0L) {
            lastBaroTime = now;
            baroDelta = 100;
        } else {
            baroDelta = (int) ((now - lastBaroTime) / baroSamples);
        }
        baroSamples++;
        DashboardManager dashboard = activity.glView.getRenderer().getDashboardManager();
        dashboard.setDoubleValue(altitude, Measurement.baro_altitude, baroDelta);
        Location location = GPSService.getLastLocation();
        if (location != null) {
            // This callback carries no heading, so the bearing is read from the service.
            MainActivity.updateGauges(dashboard, location, GPSService.getCompassBearing(true), altitude, delta);
        }
    }
}
