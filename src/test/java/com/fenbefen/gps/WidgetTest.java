/*
 * Builds the home-screen widget without an activity: an orientation sensor is registered, a fresh
 * GPSService is created and fed one reading, and an update broadcast renders the widget through a
 * shadow AppWidgetManager. The widget's views are then clicked to check the compass frame, track
 * recording, the image on a widget placed later, and the intents that open the app and the
 * add-waypoint form. That form is then run to add a waypoint. The sensor is registered before the
 * service is created, and the reading is sent before the update, because the compass frame comes
 * from that reading.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenbefen.gps.common.AddWayPointActivity;
import com.fenbefen.gps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Job 17: the home-screen widget, and job 5 from its add-waypoint form. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetShowsCompassFrameAndOpensAppAndAddWaypoint() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before the service is created, so the service has an orientation sensor to listen
		// to.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		// Clearing the static instance lets create build a new service for this test.
		GPSService.instance = null;
		GPSService.declination = 0; // no fix yet
		Robolectric.buildService(GPSService.class).create();
		// One orientation reading with an azimuth of 90.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90, 0, 0}).setTimestamp(1).build());
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		// The broadcast lists only the new widget id, so onReceive renders that widget.
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		View widget = shadowOf(manager).getViewFor(id);
		ImageView compass = (ImageView) widget.findViewById(R.id.compass_image);
		// A bearing of 90 turns the rose back by 90 degrees: frame 270.
		assertEquals(R.drawable.rot_compass_270, shadowOf(compass.getDrawable()).getCreatedFromResId());
		widget.findViewById(R.id.track_record).performClick();
		AppHost.idle();
		// Idling lets the record click start recording in the service.
		assertTrue(GPSService.isRecording());
		// A second widget placed while recording shows the stop image too.
		int second = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		assertEquals(R.drawable.stop_clean, shadowOf(((ImageView) shadowOf(manager).getViewFor(second).findViewById(R.id.track_record)).getDrawable()).getCreatedFromResId());
		widget.findViewById(R.id.open_app).performClick();
		// open_app starts MainActivity from the application context.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.add_waypoint).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(AddWayPointActivity.class.getName(), add.getComponent().getClassName());
		// The form it opens adds a typed waypoint.
		AddWayPointActivity form = Robolectric.buildActivity(AddWayPointActivity.class, add).setup().get();
		((EditText) form.findViewById(R.id.waypoint_name)).setText("Spring");
		((EditText) form.findViewById(R.id.coords_edit)).setText("N47 30.6, E19 3");
		// N47 30.6 is 47 + 30.6/60 = 47.51; create finishes the form, and the waypoint shows up
		// later in the track group.
		form.findViewById(R.id.create_waypoint).performClick();
		assertTrue(form.isFinishing());
		assertEquals(47.51, WaypointTest.findWaypoint("Spring").getLocation().getLatitude(), 1e-9);
	}
}
