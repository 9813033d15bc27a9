package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 5 and 6: adding a waypoint from the top bar or a long press, and choosing it as the target. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

	static void fix(AppHost host, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.idle();
	}

	/** Waits up to 20 s for the waypoint: while the import worker reads a saved one back, neither copy is on the list. */
	static Waypoint findWaypoint(String name) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (TreeNode node : GPSService.getTrackGroup().getChildren()) {
				if (node instanceof Waypoint && name.equals(((Waypoint) node).getName())) return (Waypoint) node;
			}
			Thread.sleep(50);
			AppHost.idle();
		}
		return null;
	}

	@Test
	public void topBarDialogAddsTypedWaypointWithIcon() throws Exception {
		AppHost host = AppHost.start();
		host.frame();
		// The top bar's Add WayPoint button is the third of its four cells along the bottom edge.
		long t = SystemClock.uptimeMillis();
		host.activity.getGLView().onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, AppHost.WIDTH * 5 / 8f, AppHost.HEIGHT - 20, 0));
		host.frame();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText("Hut");
		((EditText) dialog.findViewById(R.id.coords_edit)).setText("47\u00b030'36\"N, 19\u00b03'0\"E");
		dialog.findViewById(R.id.icon_car).performClick();
		dialog.findViewById(R.id.create_waypoint).performClick();
		Waypoint created = findWaypoint("Hut");
		assertFalse(dialog.isShowing());
		// Saved as KML under nav_items and read back into the Active list, with its icon.
		Waypoint hut = (Waypoint) RecordTrackTest.awaitSaved(created);
		assertEquals(47.51, hut.getLocation().getLatitude(), 1e-9);
		assertEquals(19.05, hut.getLocation().getLongitude(), 1e-9);
		assertEquals("car", hut.getFileBaseName());
		assertEquals(new File(GPSService.getStorageDirectory(), "nav_items/Hut.kml").getCanonicalPath(), hut.getStyle().getPath());
	}

	@Test
	public void longPressFormRefusesBadCoordinatesAndPastes() {
		AppHost host = AppHost.start();
		host.frame();
		host.activity.getGLView().getRenderer().dispatchLongPress(0.5f, 0.8f);
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText coords = (EditText) dialog.findViewById(R.id.coords_edit);
		TextView create = (TextView) dialog.findViewById(R.id.create_waypoint);
		// No fix and no coordinates: nothing to create from.
		assertFalse(create.isEnabled());
		coords.setText("north of here");
		assertFalse(create.isEnabled());
		create.performClick();
		AppHost.idle();
		assertEquals("Coordinate format is incorrect", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text)).getText().toString());
		assertTrue(dialog.isShowing());
		// Pasted coordinates fill the field.
		((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "-33.9, 18.4"));
		dialog.findViewById(R.id.paste).performClick();
		assertEquals("-33.9, 18.4", coords.getText().toString());
		assertTrue(create.isEnabled());
		// With a fix, an empty field means the fix.
		fix(host, 10, 20);
		coords.setText("");
		assertTrue(create.isEnabled());
	}

	@Test
	public void chosenWaypointOpensCellAndBecomesTheTarget() throws Exception {
		AppHost host = AppHost.start();
		Waypoint eiffel = findWaypoint("Eiffel Tower");
		// What a tap on the waypoint in the Active list or on the map does.
		host.activity.setTarget(eiffel);
		AppHost.idle();
		Dialog cell = ShadowDialog.getLatestDialog();
		((EditText) cell.findViewById(R.id.name)).setText("Tour Eiffel");
		assertEquals("Tour Eiffel", eiffel.getName());
		cell.findViewById(R.id.copy_coord).performClick();
		assertEquals(((TextView) cell.findViewById(R.id.coords)).getText().toString(),
				((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		cell.findViewById(R.id.make_current_wp).performClick();
		assertEquals(eiffel, MapController.getInstance().getCurrentWaypoint());
	}
}
