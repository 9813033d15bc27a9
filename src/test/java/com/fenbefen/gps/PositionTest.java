/*
 * Feeds simulated GPS locations and GNSS status through the shadow LocationManager to the running
 * service, then reads what the renderer shows from its private state: the characters on dashboard
 * gauges, the "Me" marker quad and the GPS button's scene state. deliver advances the clock a
 * second before each location and draws a frame after it, so each one is newer than the last and
 * its effect is on screen for the reads that follow. field reads private fields by reflection.
 * gauge, text, meMarker and screenPoint build on it to compare what is drawn with where the map
 * controller places a coordinate.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.graphics.RectF;
import android.util.SparseArray;

import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.GpsState;
import com.fenbefen.gps.gl.ReadoutGauge;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.ui.CharMapItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: a GPS fix on the dashboard gauges and the "Me" marker; the GPS-off dialog. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	@Test
	public void fixReachesGaugesAndMeMarker() throws Exception {
		MapController map = MapController.getInstance();
		// The map's mode outlives a test: north up, not following.
		map.setFollowGps(false);
		map.setRotateEnabled(false);
		map.setBearing(0f, false);
		AppHost host = AppHost.start();
		host.frame();
		// Paris: the EGM96 geoid lies 44.5 m above the ellipsoid there.
		deliver(host, fix(48.8584, 2.2945, 100, 10, 5));
		assertEquals("48.8584", text(host, Measurement.latitude));
		assertEquals("2.2945", text(host, Measurement.longitude));
		// Imperial units by default: 100 m above the ellipsoid is 55.47 m above the geoid, 182 ft.
		assertEquals("182", text(host, Measurement.altitude));
		// 10 m/s is 22.369 mph, shown as 22.36.
		assertEquals("22.36", text(host, Measurement.speed));
		// 5 m is 16.40 ft, shown with one decimal.
		assertEquals("16.4", text(host, Measurement.accuracy));
		RectF me = meMarker(host);
		float[] at = screenPoint(48.8584, 2.2945);
		// The marker's centre must lie within 1e-4 view widths of where the controller places the
		// point.
		assertEquals(at[0], me.centerX(), 1e-4);
		assertEquals(at[1], me.centerY(), 1e-4);

		// A fix further east, heading east, moves the marker east; in metric units the gauges read km/h and m.
		FidgetApplication.getPrefsManager().setValue(PrefKey.IsImperial, false);
		Location moving = fix(48.8584, 2.2965, 100, 10, 5);
		moving.setBearing(90);
		deliver(host, moving);
		float[] next = screenPoint(48.8584, 2.2965);
		assertTrue(next[0] > at[0]);
		assertEquals(next[0], meMarker(host).centerX(), 1e-4);
		assertEquals(next[1], meMarker(host).centerY(), 1e-4);
		// 10 m/s is 36.0 km/h, and the 55.47 m altitude reads 55.
		assertEquals("36.0", text(host, Measurement.speed));
		assertEquals("55", text(host, Measurement.altitude));
		// A bearing of 90 degrees reads "90.".
		assertEquals("90.", text(host, Measurement.actual_bearing));
		// The bearing shows only above 0.1 m/s.
		deliver(host, fix(48.8584, 2.2965, 100, 0.05f, 5));
		assertEquals("", text(host, Measurement.actual_bearing));
	}

	@Test
	public void gpsOffDialogOpensLocationSettings() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The provider is off before start, so the activity shows the GPS-off dialog as it starts.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppHost host = AppHost.start();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
		// The yes button also dismisses the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The GPS button shows the satellites in the fix, counted from GNSS status. */
	@Test
	public void satellitesInFixShownOnGpsButton() throws Exception {
		AppHost host = AppHost.start();
		host.frame();
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int svid = 1; svid <= 6; svid++) {
			// Six GPS satellites, svid 1 to 6, all in view; only the first four (svid <= 4) are
			// flagged as used in the fix.
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 4, false, 0, false, 0);
		}
		shadowOf(host.service.get().locationManager).sendGnssStatus(status.build());
		AppHost.idle();
		// All six count as in view, while the button state is checked against the four used.
		assertEquals(6, host.service.get().getSatellitesInView());
		// menuItems is indexed by Command ordinal, so GPS_OFF's slot is the GPS button; its
		// children field is declared on the superclass, hence the overload that takes a class.
		Object button = ((Object[]) field(host.activity.getGLView().getRenderer(), "menuItems"))[Command.GPS_OFF.ordinal()];
		assertEquals(GpsState.GPSOn2, ((Scene) ((ArrayList) field(button.getClass().getSuperclass(), button, "children")).get(0)).getState());
	}

	/** The fix as the GPS provider reports it a second after the last one, then one GL frame. */
	static void deliver(AppHost host, Location fix) {
		// One second on the looper clock, then the location's elapsed realtime is stamped from the
		// advanced clock, so each location is a second newer than the last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(host.service.get().locationManager).simulateLocation(fix);
		AppHost.idle();
		host.frame();
	}

	static Location fix(double lat, double lon, double alt, float speed, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The layout's gauges for the measurement, in layout order. */
	static ReadoutGauge gauge(AppHost host, Measurement m, int index) throws Exception {
		Object gauges = field(host.activity.getGLView().getRenderer().getDashboardManager(), "gaugesByType");
		// gaugesByType is a SparseArray keyed by Measurement ordinal; each value lists that
		// measurement's gauges in layout order.
		return (ReadoutGauge) ((ArrayList) ((SparseArray) gauges).get(m.ordinal())).get(index);
	}

	/** The characters the first digital gauge of the measurement shows, trimmed. */
	static String text(AppHost host, Measurement m) throws Exception {
		return text(gauge(host, m, 0));
	}

	static String text(ReadoutGauge gauge) throws Exception {
		Object[] cells = (Object[]) field(gauge, "cells");
		StringBuilder text = new StringBuilder();
		// Reads every cell but the last; a cell's pending character, when set, wins over its
		// current one, so the text is what the gauge is moving to.
		for (int i = 0; i < cells.length - 1; i++) {
			Object shown = field(cells[i], "pendingPosition");
			if (shown == null) shown = field(cells[i], "currentPosition");
			text.append(((CharMapItem) shown).character);
		}
		// Trimming drops the padding spaces around the digits.
		return text.toString().trim();
	}

	static Object field(Object owner, String name) throws Exception {
		return field(owner.getClass(), owner, name);
	}

	static Object field(Class<?> type, Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on that exact class, not inherited ones,
		// which is why callers can pass the declaring class.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static RectF meMarker(AppHost host) throws Exception {
		for (Object item : (ArrayList) field(host.activity.getGLView().getRenderer().getLocationOverlay(), "visibleItems")) {
			TexturedQuad quad = (TexturedQuad) item;
			// The marker is the quad whose owner's command is the Waypoint named "Me"; loadBuffers
			// returns its bounds in view units.
			if ("Me".equals(((Waypoint) quad.getOwner().getCommand()).getName())) return quad.loadBuffers();
		}
		throw new AssertionError("no Me marker");
	}

	/** Where the map shows a point, north up, on the 480 x 800 surface. */
	static float[] screenPoint(double lat, double lon) {
		float[] at = new float[2];
		MapController.getInstance().toViewportPoints(at, new GeoPoint[] {new GeoPoint(lat, lon)});
		// On the 480 x 800 surface this adds (800 / 480 - 1) / 2, about 0.333 view widths, to y.
		at[1] += ((float) AppHost.HEIGHT / AppHost.WIDTH - 1) / 2;
		return at;
	}
}
