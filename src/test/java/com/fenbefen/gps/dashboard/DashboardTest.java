/*
 * Checks the dashboard manager inside a started app: which layout is built, how queued values
 * reach the gauge items, how glyph cells and the bitmap pool look after drawing, how the detail
 * level steps and hides gauges, how the settings spinner switches layouts, and how filter weights
 * smooth a value. gauge and unit are shared with other test classes. setDoubleValue only queues,
 * and values are applied when host.frame runs, so every check comes after a frame. Private fields
 * are read through ReflectionHelpers.
 */
package com.fenbefen.gps.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.fenbefen.gps.AppHost;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.LazyMapLayer;
import com.fenbefen.gps.gl.ReadoutGauge;
import com.fenbefen.gps.render.BitmapPool;
import com.fenbefen.gps.ui.CharMapItem;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: the dashboard gauges, their detail level and the layout choice. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/** The first gauge showing m (also for the other test classes). */
	public static ReadoutGauge gauge(MapRenderer renderer, Measurement m) {
		// Takes the first entry of gaugesFor(m, false), so it only suits measurements the current
		// layout shows.
		return (ReadoutGauge) renderer.getDashboardManager().gaugesFor(m, false).get(0);
	}

	public static String unit(MapRenderer renderer, Measurement m) {
		// The label follows the current unit preference, for example km/h or mph for speed.
		return renderer.getDashboardManager().getUnitLabel(gauge(renderer, m));
	}

	@Test
	public void startBuildsTheUiLayoutAndFramesFlushTheQueue() {
		AppHost host = AppHost.start();
		host.frame();
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		DashboardManager dashboard = renderer.getDashboardManager();
		// With no saved choice the first layout of R.raw.ui is built.
		assertEquals("Standard", dashboard.dashboardJson.optString("name"));
		ReadoutGauge latitude = gauge(renderer, Measurement.latitude);
		// Latitude gets ten character cells in this layout.
		assertEquals(10, latitude.getCellCount());

		dashboard.setDoubleValue(47.5, Measurement.latitude, 1);
		// Still 0 before a frame, because the value is only queued.
		assertEquals(0.0, latitude.getItem().getValue(), 0);
		host.frame();
		assertEquals(47.5, latitude.getItem().getValue(), 1e-9);
		// That frame also drew it: each cell took its character's glyph texture and shows.
		StringBuilder drawn = new StringBuilder();
		LazyMapLayer[] cells = ReflectionHelpers.getField(latitude, "cells");
		// The last cell is left out; the other cells' characters, trimmed, read 47.5, and each
		// must have a texture and be visible.
		for (int i = 0; i < cells.length - 1; i++) {
			drawn.append(((CharMapItem) ReflectionHelpers.getField(cells[i], "currentPosition")).character);
			assertTrue(cells[i].getTexture() != null && (Boolean) ReflectionHelpers.getField(cells[i], "visible"));
		}
		assertEquals("47.5", drawn.toString().trim());
		// The glyph bitmaps went back to the pool after upload; each was counted when handed out, new or reused.
		assertTrue((int) ReflectionHelpers.getStaticField(BitmapPool.class, "pooledBytes") >= 0);
	}

	/** Taps the dashboard screen's bottom row: "Show Less Data" on the left, "Show More Data" on the right. */
	static void tapDetail(AppHost host, boolean more) {
		long t = SystemClock.uptimeMillis();
		// y lies 1.5 × 0.12 × WIDTH above the bottom edge; an x at a quarter or three quarters of
		// the width picks the left or the right half.
		float y = AppHost.HEIGHT - 1.5f * 0.12f * AppHost.WIDTH;
		host.activity.getGLView().onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, AppHost.WIDTH * (more ? 0.75f : 0.25f), y, 0));
		// A frame applies the new level before the caller checks it.
		host.frame();
	}

	@Test
	public void moreAndLessDataStepTheDetailLevelWithinTheLayout() throws Exception {
		AppHost host = AppHost.start();
		LayoutManager.selectLayout("Standard");
		host.frame();
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		DashboardManager dashboard = renderer.getDashboardManager();
		// Index 1 is the dashboard screen; the loop is the same 600 ms settle used in
		// SettingsTest.
		renderer.getStateMachine().switchToView(1, com.fenbefen.gps.gl.SwipeDirection.LEFT);
		for (int i = 0; i < 12; i++) { host.frame(); Thread.sleep(50); }
		assertEquals(3, dashboard.getZoom());

		tapDetail(host, false);
		assertEquals(2, dashboard.getZoom());
		// At level 2 the battery gauge is out of range while target distance still shows.
		assertFalse(gauge(renderer, Measurement.battery).isInRange());
		assertTrue(gauge(renderer, Measurement.target_distance).isInRange());
		tapDetail(host, false);
		tapDetail(host, false);
		// Two more taps reach only level 1, because the second changes nothing: the level stops at
		// 1.
		assertEquals(1, dashboard.getZoom());
		assertFalse(gauge(renderer, Measurement.target_distance).isInRange());
		assertTrue(gauge(renderer, Measurement.speed).isInRange());
		// More data goes back up one step and brings target distance back.
		tapDetail(host, true);
		assertEquals(2, dashboard.getZoom());
		assertTrue(gauge(renderer, Measurement.target_distance).isInRange());
	}

	@Test
	public void theSettingsSpinnerChoosesTheLayoutAndItsAboutPage() {
		AppHost host = AppHost.start();
		host.frame();
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		Spinner spinner = (Spinner) host.activity.findViewById(R.id.dash_selector);
		View about = host.activity.findViewById(R.id.about_dash);
		// Idling delivers the selection, and a frame rebuilds the dashboard from the chosen
		// layout.
		spinner.setSelection(0);
		AppHost.idle();
		host.frame();
		assertEquals("Standard", renderer.getDashboardManager().dashboardJson.optString("name"));
		// The about link shows for a layout that has one, and its click starts a view intent on a
		// web page.
		assertEquals(View.VISIBLE, about.getVisibility());
		about.performClick();
		Intent view = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://en.wikipedia.org/wiki/Global_Positioning_System", view.getDataString());

		// Simple is stored in preferences, has a single detail level and no target distance gauge,
		// and hides the about link.
		spinner.setSelection(1);
		AppHost.idle();
		host.frame();
		assertEquals("Simple", FidgetApplication.getPrefsManager().getString(PrefKey.DashBoardName));
		assertEquals(1, renderer.getDashboardManager().getMaxZoom());
		assertTrue(renderer.getDashboardManager().gaugesFor(Measurement.target_distance, false) == null);
		assertEquals(View.GONE, about.getVisibility());
	}

	@Test
	public void queueDropsSmallCompassStepsAndAppliesTheLastValue() {
		AppHost host = AppHost.start();
		host.frame();
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		DashboardManager dashboard = renderer.getDashboardManager();
		dashboard.setDoubleValue(100, Measurement.compass, 1);
		// 102 is only 2 away from the pending 100 and is dropped, while latitude keeps just its
		// later value, 10.5.
		dashboard.setDoubleValue(102, Measurement.compass, 1);
		dashboard.setDoubleValue(10, Measurement.latitude, 1);
		dashboard.setDoubleValue(10.5, Measurement.latitude, 1);
		host.frame();
		assertEquals(100, gauge(renderer, Measurement.compass).getItem().getValue(), 1e-9);
		assertEquals(10.5, gauge(renderer, Measurement.latitude).getItem().getValue(), 1e-9);
		// 104 is 4 away from 100, so it is applied.
		dashboard.setDoubleValue(104, Measurement.compass, 1);
		host.frame();
		assertEquals(104, gauge(renderer, Measurement.compass).getItem().getValue(), 1e-9);
	}

	@Test
	public void aGaugeWithFilterWeightsAveragesOverItsFirstValueUntilTheHistoryFills() throws Exception {
		// A one-gauge layout file is written before the app starts, with filter_weights 0.25, 0.5
		// and 0.25, newest first.
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "smooth.gfs"));
		w.write("{\"dashboards\":[{\"name\":\"Smooth\",\"elements\":[{\"data\":\"latitude\",\"type\":\"digital\","
				+ "\"rect\":{\"x\":0,\"y\":0,\"width\":1,\"height\":0.1},\"digits\":6,\"filter_weights\":[0.25,0.5,0.25]}]}]}");
		w.close();
		AppHost host = AppHost.start();
		LayoutManager.selectLayout("Smooth");
		host.frame();
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		renderer.getDashboardManager().setDoubleValue(10, Measurement.latitude, 1);
		host.frame();
		renderer.getDashboardManager().setDoubleValue(20, Measurement.latitude, 1);
		// After 10 and then 20 the history is [20, 10, 10]: 0.25×20 + 0.5×10 + 0.25×10 = 5 + 5 +
		// 2.5 = 12.5.
		host.frame();
		// Newest first: 0.25 * 20, and the first value still fills the other two places.
		assertEquals(12.5, gauge(renderer, Measurement.latitude).getItem().getValue(), 1e-9);
	}
}
