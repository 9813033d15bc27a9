/*
 * Records a track with the top bar's record button and simulated GPS locations, waits for the
 * background export to KML and its entry in the imported list, reads the file back, and checks
 * what the track layer draws. It also starts recording from the widget's toggle before any service
 * exists. tapRecord sends a single tap to the GL view and draws a frame. awaitSaved polls the
 * item's source file and the imported-list file, and readBack parses the KML with the app's own
 * parser. endApp stops the import workers after each test so none runs on into the next.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.format.TrackFormat;
import com.fenbefen.gps.gl.TrackLayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 4: recording a track from the top bar's record button and from the widget's toggle. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {

	/** Taps the record button, the second of the four top-bar cells along the bottom edge. */
	static void tapRecord(AppHost host) {
		long t = SystemClock.uptimeMillis();
		// x at 3/8 of the width is the centre of the second of four equal cells (1.5 / 4), 180 px
		// on a 480 px view; y is 20 px above the bottom edge.
		host.activity.getGLView().onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, AppHost.WIDTH * 3 / 8f, AppHost.HEIGHT - 20, 0));
		host.frame();
	}

	@After
	public void endApp() throws InterruptedException {
		ImportTest.endImportWorkers();
	}

	@Test
	public void recordButtonRecordsFixesAndExportsKml() throws Exception {
		AppHost host = AppHost.start();
		host.frame();
		tapRecord(host);
		assertTrue(GPSService.isRecording());
		Track track = host.service.get().trackRecorder;
		LocationManager manager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Three locations, stepping 0.001 degrees north at one longitude, one second apart.
			fix.setLatitude(47.5 + i * 0.001);
			fix.setLongitude(19.05);
			fix.setTime(1700000000000L + i * 1000);
			shadowOf(manager).simulateLocation(fix);
			// Idling after each location lets the service take it before the next arrives.
			AppHost.idle();
		}
		assertEquals(3, track.getLocationCount());
		tapRecord(host);
		assertFalse(GPSService.isRecording());
		// The export writes it under nav_items and registers the track under that file: it stays on the Active list.
		awaitSaved(track);
		assertTrue(Arrays.asList(GPSService.getTrackGroup().getChildren()).contains(track));
		assertEquals(3, ((Track) readBack(track)).getLocationCount());

		// The map draws the north-bound track as two segments from its first fix, all at its one longitude.
		MapController.getInstance().moveTo(new GeoPoint(47.501, 19.05), 15);
		TrackLayer layer = host.activity.getGLView().getRenderer().getTrackLayer();
		// 12 floats are four vertices of three coordinates each, two per segment.
		assertTrue(MapTest.framesUntil(host, () -> layer.getItem(track) != null && layer.getItem(track).getVertices().length == 12));
		float[] v = layer.getItem(track).getVertices();
		// Every vertex's first coordinate equals the first vertex's, as the track keeps one
		// longitude.
		for (int i = 0; i < v.length; i += 3)
			assertEquals(v[0], v[i], 0f);

		// Closing the app while it records keeps the service recording but lets go of the closed screen.
		tapRecord(host);
		// Recording starts again before the activity is paused, stopped and destroyed.
		host.controller.pause().stop().destroy();
		assertTrue(GPSService.isRecording());
		// No service connection stays bound, and the destroyed activity is no longer a service
		// listener.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		assertFalse(Arrays.asList(GPSService.serviceListeners.toArray()).contains(host.activity));
	}

	/** Waits until the item is registered under its KML file in nav_items and the imported list names that file, for the next start. */
	static void awaitSaved(GpsItem exported) throws Exception {
		// The expected path is made canonical before it is compared with the item's source file
		// and searched for in the imported list.
		String path = new File(GPSService.getStorageDirectory(), "nav_items/" + TrackFormat.buildFileName(exported) + ".kml").getCanonicalPath();
		File imported = ImportThread.getImportedListFile();
		// 400 rounds at 50 ms allow about twenty seconds.
		for (int i = 0; i < 400; i++) {
			// All of these must hold: the source file is set and equals the expected path, and the
			// imported-list file exists and names that path.
			if (exported.getSourceFile() != null && path.equals(exported.getSourceFile().getPath()) && imported.exists()
					&& new String(Files.readAllBytes(imported.toPath())).contains(path)) return;
			Thread.sleep(50);
			AppHost.idle();
		}
		throw new AssertionError("not saved: " + path);
	}

	/** The item's KML file as the next start reads it. */
	static GpsItem readBack(GpsItem saved) throws Exception {
		// Parses the file into a new TrackGroup and takes the first item it yields.
		return (GpsItem) ImportThread.getParser("kml").parse(new TrackGroup(), saved.getSourceFile().getPath()).get(0);
	}

	@Test
	public void widgetToggleStartsServiceThatRecords() {
		Application app = RuntimeEnvironment.getApplication();
		// With no instance, the receiver must start the service instead of using a running one.
		GPSService.instance = null; // no service is running yet
		new WidgetProvider().onReceive(app, new Intent(WidgetProvider.TOGGLE_TRACK));
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Nothing records until the service is created.
		assertFalse(GPSService.isRecording());
		Robolectric.buildService(GPSService.class).create();
		// Creating the service starts the recording the toggle asked for.
		assertTrue(GPSService.isRecording());
	}
}
