/*
 * Adds waypoints through the app's dialogs and chooses one as the navigation target. Each result
 * is checked where it lands: the track group held by GPSService, the saved and reread file, the
 * marker in the renderer's location overlay, the waypoint cell's widgets and the target gauges.
 * Waypoints appear asynchronously, so findWaypoint polls the track group, and fix feeds a GPS
 * location through the shadow location manager. endApp stops the import workers after every test
 * so they cannot run into the next one. Helpers from PositionTest and RecordTrackTest read private
 * fields, screen positions and saved files.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.ui.TextLabel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 5 and 6: adding a waypoint from the top bar or a long press, and choosing it as the target. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

	/**
	 * Builds a GPS fix stamped with the current wall time, hands it to the shadow's listeners and
	 * idles the main looper so the app has handled it before returning.
	 */
	static void fix(AppHost host, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.idle();
	}

	/** Waits up to 20 s for the waypoint, as the import worker adds the sample places at start. */
	static Waypoint findWaypoint(String name) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit; each round idles the main looper so posted
		// additions can land. Returns the first match when several share the name, and null if
		// none appears.
		for (int i = 0; i < 400; i++) {
			for (TreeNode node : GPSService.getTrackGroup().getChildren()) {
				if (node instanceof Waypoint && name.equals(((Waypoint) node).getName())) return (Waypoint) node;
			}
			Thread.sleep(50);
			AppHost.idle();
		}
		return null;
	}

	@After
	public void endApp() throws InterruptedException {
		// Run after every test, so workers started with one app cannot change the next test's
		// state.
		ImportTest.endImportWorkers();
	}

	@Test
	public void topBarDialogAddsTypedWaypointWithIcon() throws Exception {
		AppHost host = AppHost.start();
		host.frame();
		// The top bar's Add WayPoint button is the third of its four cells along the bottom edge.
		long t = SystemClock.uptimeMillis();
		// With four equal cells the third spans 2/4 to 3/4 of the width, and 5/8 of the width is
		// its centre; HEIGHT - 20 lies just above the bottom edge.
		host.activity.getGLView().onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, AppHost.WIDTH * 5 / 8f, AppHost.HEIGHT - 20, 0));
		host.frame();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText("Hut");
		((EditText) dialog.findViewById(R.id.coords_edit)).setText("47\u00b030'36\"N, 19\u00b03'0\"E");
		// The car icon chosen here is what getFileBaseName returns as "car" after reading back.
		dialog.findViewById(R.id.icon_car).performClick();
		// Android has the media scanner turn a file: output URI into its own; Robolectric has none, so a stand-in keeps the file's.
		ContentProviderController.of(new SearchRecentSuggestionsProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Bundle call(String method, String path, Bundle extras) {
				Bundle scanned = new Bundle();
				scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return scanned;
			}
		}).create(MediaStore.AUTHORITY);
		dialog.findViewById(R.id.add_picture).performClick();
		// The camera writes its photo where it was told and answers OK.
		Intent camera = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg);
		// Delivering RESULT_OK finishes the picture step before the waypoint is created.
		shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, null);
		dialog.findViewById(R.id.create_waypoint).performClick();
		// Creation is asynchronous, so the waypoint is polled for; the dialog must already be
		// closed by then.
		Waypoint hut = findWaypoint("Hut");
		assertFalse(dialog.isShowing());
		// Saved as KML under nav_items, registered under that file, and read back with its photo and icon.
		RecordTrackTest.awaitSaved(hut);
		Waypoint saved = (Waypoint) RecordTrackTest.readBack(hut);
		// The photo read back must equal the bytes written in the camera step.
		assertArrayEquals(jpeg, saved.getPhotoSource().openStream().readAllBytes());
		// From the typed text: 47 + 30/60 + 36/3600 = 47.51 and 19 + 3/60 = 19.05.
		assertEquals(47.51, saved.getLocation().getLatitude(), 1e-9);
		assertEquals(19.05, saved.getLocation().getLongitude(), 1e-9);
		assertEquals("car", saved.getFileBaseName());
		// Once the waypoint is on the Active list, a frame tells the map and the next puts its marker where the map
		// shows its coordinates (north up: the bearing outlives a test).
		MapController.getInstance().setBearing(0f, false);
		RectF marker = null;
		// Up to 100 frames 20 ms apart; the loop stops at the first overlay quad whose owner's
		// command is the waypoint named Hut and takes its screen rectangle from loadBuffers.
		for (int i = 0; i < 100 && marker == null; i++, Thread.sleep(20)) {
			host.frame();
			for (Object item : (ArrayList) PositionTest.field(host.activity.getGLView().getRenderer().getLocationOverlay(), "visibleItems"))
				if ("Hut".equals(((Waypoint) ((TexturedQuad) item).getOwner().getCommand()).getName())) marker = ((TexturedQuad) item).loadBuffers();
		}
		// The marker's centre must match the screen point of the saved coordinates within 1e-4.
		float[] at = PositionTest.screenPoint(47.51, 19.05);
		assertEquals(at[0], marker.centerX(), 1e-4);
		assertEquals(at[1], marker.centerY(), 1e-4);
	}

	@Test
	public void longPressFormRefusesBadCoordinatesAndPastes() {
		AppHost host = AppHost.start();
		host.frame();
		// A long press on the map opens the same form while there is still no fix.
		host.activity.getGLView().getRenderer().dispatchLongPress(0.5f, 0.8f);
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText coords = (EditText) dialog.findViewById(R.id.coords_edit);
		TextView create = (TextView) dialog.findViewById(R.id.create_waypoint);
		// No fix and no coordinates: nothing to create from.
		assertFalse(create.isEnabled());
		coords.setText("north of here");
		assertFalse(create.isEnabled());
		// The click still runs the check even though the button is disabled: it shows a format
		// toast and keeps the dialog open.
		create.performClick();
		AppHost.idle();
		assertEquals("Coordinate format is incorrect", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text)).getText().toString());
		assertTrue(dialog.isShowing());
		// Pasted coordinates fill the field.
		((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "-33.9, 18.4"));
		// paste copies the clipboard's plain text into the field, and create becomes enabled once
		// that text parses.
		dialog.findViewById(R.id.paste).performClick();
		assertEquals("-33.9, 18.4", coords.getText().toString());
		assertTrue(create.isEnabled());
		// With a fix, an empty field means the fix.
		fix(host, 10, 20);
		coords.setText("");
		assertTrue(create.isEnabled());
		// Back closes the form, and the service no longer calls its widget.
		dialog.onBackPressed();
		// The form's top view must be gone from GPSService.serviceListeners, so later service
		// updates no longer reach the closed dialog.
		assertFalse(Arrays.asList(GPSService.serviceListeners.toArray()).contains(dialog.findViewById(R.id.top)));
	}

	@Test
	public void chosenWaypointOpensCellAndBecomesTheTarget() throws Exception {
		AppHost host = AppHost.start();
		// Eiffel Tower is one of the sample places the import worker adds, hence the wait.
		Waypoint eiffel = findWaypoint("Eiffel Tower");
		// What a tap on the waypoint in the Active list or on the map does.
		host.activity.setTarget(eiffel);
		AppHost.idle();
		Dialog cell = ShadowDialog.getLatestDialog();
		((EditText) cell.findViewById(R.id.name)).setText("Tour Eiffel");
		// Typing in the cell's name field renames the waypoint at once, with no save step.
		assertEquals("Tour Eiffel", eiffel.getName());
		// copy_coord puts the cell's coordinate text on the clipboard unchanged.
		cell.findViewById(R.id.copy_coord).performClick();
		assertEquals(((TextView) cell.findViewById(R.id.coords)).getText().toString(),
				((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		cell.findViewById(R.id.make_current_wp).performClick();
		assertEquals(eiffel, MapController.getInstance().getCurrentWaypoint());
		// The target gauges follow it from the next fix, in miles by default (the text is cut to the gauge's cells).
		host.frame();
		Location here = PositionTest.fix(48.85, 2.30, 100, 0, 5);
		PositionTest.deliver(host, here);
		// The name gauge's first cell holds the whole text as a pending label until it is drawn.
		Object name = ((Object[]) PositionTest.field(PositionTest.gauge(host, Measurement.target_name, 0), "cells"))[0];
		assertEquals("Tour Eiffel", ((TextLabel) PositionTest.field(name, "pendingPosition")).text);
		// distanceTo gives metres; dividing by 1000 gives km, and multiplying by 0.621371192 gives
		// miles, the default unit.
		assertEquals(here.distanceTo(eiffel.getLocation()) / 1000 * 0.621371192, Double.parseDouble(PositionTest.text(host, Measurement.target_distance)), 1e-4);
		assertEquals(here.bearingTo(eiffel.getLocation()), Double.parseDouble(PositionTest.text(host, Measurement.target_bearing)), 1);
		// South-west of here, the bearing keeps its sign and its three digits.
		here = PositionTest.fix(48.87, 2.31, 100, 0, 5);
		PositionTest.deliver(host, here);
		// The gauge text must parse back to bearingTo's value within one degree, sign included.
		assertEquals(here.bearingTo(eiffel.getLocation()), Double.parseDouble(PositionTest.text(host, Measurement.target_bearing)), 1);
	}
}
