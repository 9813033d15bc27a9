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

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.format.GpxFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 4: recording a track from the top bar's record button and from the widget's toggle. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {

	/** Taps the record button, the second of the four top-bar cells along the bottom edge. */
	static void tapRecord(AppHost host) {
		long t = SystemClock.uptimeMillis();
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
			fix.setLatitude(47.5 + i * 0.001);
			fix.setLongitude(19.05);
			fix.setTime(1700000000000L + i * 1000);
			shadowOf(manager).simulateLocation(fix);
			AppHost.idle();
		}
		assertEquals(3, track.getLocationCount());
		tapRecord(host);
		assertFalse(GPSService.isRecording());
		// The export writes it under nav_items, from where the import worker reads it back into the Active list.
		Track shown = (Track) awaitSaved(track);
		assertEquals(3, shown.getLocationCount());
		File kml = new File(shown.getStyle().getPath());
		assertEquals(new File(GPSService.getStorageDirectory(), "nav_items").getCanonicalPath(), kml.getParent());
		assertTrue(kml.getName().endsWith(".kml"));
	}

	/** Waits until the Active list holds the item (or the import worker's reading of it) under its KML file in nav_items. */
	static GpsItem awaitSaved(GpsItem exported) throws Exception {
		String path = new File(GPSService.getStorageDirectory(), "nav_items/" + GpxFormat.buildFileName(exported) + ".kml").getCanonicalPath();
		for (int i = 0; i < 400; i++) {
			for (TreeNode node : GPSService.getTrackGroup().getChildren()) {
				GpsItem item = (GpsItem) node;
				if (item.getClass() == exported.getClass() && item.getStyle() != null && path.equals(item.getStyle().getPath()) && new File(path).length() > 0) return item;
			}
			Thread.sleep(50);
			AppHost.idle();
		}
		throw new AssertionError("not read back: " + path);
	}

	@Test
	public void widgetToggleStartsServiceThatRecords() {
		Application app = RuntimeEnvironment.getApplication();
		GPSService.instance = null; // no service is running yet
		new WidgetProvider().onReceive(app, new Intent(WidgetProvider.TOGGLE_TRACK));
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(GPSService.isRecording());
		Robolectric.buildService(GPSService.class).create();
		assertTrue(GPSService.isRecording());
	}
}
