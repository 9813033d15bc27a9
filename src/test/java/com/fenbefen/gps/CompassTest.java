/*
 * Feeds orientation sensor events and a GPS fix at a place with a large declination. It checks
 * that the compass gauge, the rotating map and the active list's bearing all apply that
 * declination. start() registers the sensor before launch so the activity can find it. heading()
 * sends an azimuth and draws a frame. The test clears the current waypoint at the end because
 * MapController is a singleton that outlives the test.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.fidget.BearingFidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 3: the compass sensor and the declination on the compass gauge, the map and the active list. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	// Fairbanks, Alaska, where magnetic north lies some 14 degrees east of true north.
	static final double LAT = 64.84, LON = -147.72;

	/**
	 * JUnit makes a new instance for each test, so every test gets its own sensor object.
	 */
	final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

	AppHost start() {
		shadowOf(sensors).addSensor(orientation);
		AppHost host = AppHost.start();
		host.frame();
		return host;
	}

	void heading(AppHost host, float azimuth) {
		// For TYPE_ORIENTATION, values[0] is the azimuth; pitch and roll stay 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {azimuth, 0, 0}).build());
		host.frame();
	}

	/** The heading with the declination on the gauge, the map in compass mode and the active list; past north it wraps round; out of compass mode the map stays north up; fixes and the compass agree on the target arrow. */
	@Test
	public void headingAndDeclinationDriveGaugeMapActiveListAndTargetArrow() throws Exception {
		AppHost host = start();
		// The target lies 0.1 degrees of longitude east at the same latitude and altitude, so its
		// bearing is close to due east.
		Waypoint east = new Waypoint(GPSService.getTrackGroup(), PositionTest.fix(LAT, LON + 0.1, 150, 0, 5), "East", null, null);
		BearingFidget row = (BearingFidget) east.getRenderable(host.activity.getGLView().getRenderer().getActiveScreen());
		MapController.getInstance().setCurrentWaypoint(east, false);
		Location here = PositionTest.fix(LAT, LON, 150, 0, 5);
		PositionTest.deliver(host, here);
		float declination = GPSService.getDeclination(true);
		// The declination taken from the fix must match the platform's GeomagneticField for that
		// place within 1 degree.
		assertEquals(new GeomagneticField((float) LAT, (float) LON, 150, System.currentTimeMillis()).getDeclination(), declination, 1);

		MapController map = MapController.getInstance();
		map.setRotateEnabled(true);
		heading(host, 100);
		assertEquals(100 + declination, PositionTest.gauge(host, Measurement.compass, 0).getItem().getValue(), 1e-3);
		// Gauge 1 shows the first three characters: with a declination of 14.2, 114.2 shows as
		// "114".
		assertEquals(String.valueOf(100 + declination).substring(0, 3), PositionTest.text(PositionTest.gauge(host, Measurement.compass, 1)));
		// In compass mode the map turns opposite to the heading; a tolerance of 2 degrees is
		// allowed.
		assertEquals(-(100 + declination), map.getBearing(), 2);
		// The active list gives the magnetic bearing, to read against the compass.
		assertEquals(here.bearingTo(east.getLocation()) - declination, row.getBearing(), 1e-3);

		map.setRotateEnabled(false);
		map.setBearing(0, false);
		heading(host, 350);
		// The reading wraps past 360: with a declination of 14.5, 350 + 14.5 - 360 = 4.5, shown as
		// "4.5".
		assertEquals(String.valueOf(350 + declination - 360).substring(0, 3), PositionTest.text(PositionTest.gauge(host, Measurement.compass, 1)));
		// With rotation off, the heading leaves the bearing that was set to 0 unchanged.
		assertEquals(0, map.getBearing(), 0);
		// The arrow's gauge keeps angles in 0..360.
		double arrow = 350 + declination - here.bearingTo(east.getLocation());
		assertEquals(arrow, PositionTest.gauge(host, Measurement.compass_minus_target_bearing, 0).getItem().getValue(), 1e-3);
		// A new fix at the same spot must leave the arrow unchanged, so fixes and compass events
		// compute it the same way.
		PositionTest.deliver(host, here);
		assertEquals(arrow, PositionTest.gauge(host, Measurement.compass_minus_target_bearing, 0).getItem().getValue(), 1e-3);
		// Walking straight on to the target, the bearing holds and the distance follows the fix.
		Location nearer = PositionTest.fix(LAT, LON + 0.05, 150, 0, 5);
		PositionTest.deliver(host, nearer);
		assertEquals(nearer.distanceTo(east.getLocation()), row.getDistance(), 1e-3);
		// The current waypoint is cleared because MapController is shared across tests.
		map.setCurrentWaypoint(null, false);
	}
}
