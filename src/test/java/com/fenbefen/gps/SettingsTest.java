/*
 * Drives the settings drawer of a started app and checks what its controls change: the unit
 * preference and the speed gauge's value and label, an extra location command, the switch to the
 * offline map list, and the screen shown after group taps, touch swipes and pans. Each test starts
 * the app through AppHost and draws a frame so the GL view and renderer exist. It then clicks
 * views by id and reads back through the renderer, its dashboard manager, its state machine and
 * the fragment manager. Screen changes take frames over time, so each switch is followed by settle
 * before the state machine index is read.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.dashboard.DashboardTest;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.SwipeDirection;
import com.fenbefen.gps.ui.maps.MapListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 16: the settings drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Records the extra commands sent to the location manager. */
	@Implements(LocationManager.class)
	public static class RecordingLocationManager extends ShadowLocationManager {
		/**
		 * Static, so it is shared by every shadow instance and every test in the run; callers
		 * clear it before the action they check.
		 */
		static final List<String> commands = new ArrayList<String>();

		/**
		 * Replaces the framework call: each provider and command pair is joined by one space,
		 * giving entries such as "gps delete_aiding_data", and success is reported without any
		 * real location manager.
		 */
		@Implementation
		protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
			commands.add(provider + " " + command);
			return true;
		}
	}

	/** Draws frames until a screen change (400 ms) has ended. */
	static void settle(AppHost host) throws InterruptedException {
		// Twelve frames 50 ms apart span about 600 ms, more than the 400 ms a change takes, so the
		// state machine index is final afterwards.
		for (int i = 0; i < 12; i++) { host.frame(); Thread.sleep(50); }
	}

	@Test
	@Config(shadows = RecordingLocationManager.class)
	public void drawerSetsUnitsResetsAgpsAndOpensOfflineMaps() {
		AppHost host = AppHost.start();
		host.frame();
		MainActivity activity = host.activity;
		MapRenderer renderer = activity.getGLView().getRenderer();
		activity.findViewById(R.id.metric).performClick();
		// The metric click writes false to IsImperial at once; no frame is needed before reading
		// the preference.
		assertFalse(FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial));
		// setDoubleValue only queues; the gauge shows the value after the next frame, and in
		// metric 100 stays 100 km/h.
		renderer.getDashboardManager().setDoubleValue(100, Measurement.speed, 1);
		host.frame();
		assertEquals(100, DashboardTest.gauge(renderer, Measurement.speed).getItem().getValue(), 1e-9);
		assertEquals("km/h", DashboardTest.unit(renderer, Measurement.speed));
		activity.findViewById(R.id.imperial).performClick();
		renderer.getDashboardManager().setDoubleValue(100, Measurement.speed, 1);
		host.frame();
		// 100 km/h times 0.621371192 is 62.1371192 mph, so the imperial choice converts the value
		// itself, not just its label.
		assertEquals(62.1371192, DashboardTest.gauge(renderer, Measurement.speed).getItem().getValue(), 1e-6);
		assertEquals("mph", DashboardTest.unit(renderer, Measurement.speed));

		// Cleared first because the list is static and may hold commands sent earlier.
		RecordingLocationManager.commands.clear();
		activity.findViewById(R.id.reset_agps).performClick();
		assertTrue(RecordingLocationManager.commands.contains("gps delete_aiding_data"));

		activity.findViewById(R.id.offline_maps).performClick();
		// After idling, the old fragment is gone but the map list is not yet in place; it arrives
		// within the next 300 ms of main looper time.
		AppHost.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MapListFragment);
	}

	@Test
	public void screenGroupsArrowsAndSwipesSwitchScreens() throws Exception {
		AppHost host = AppHost.start();
		host.frame();
		MainActivity activity = host.activity;
		MapRenderer renderer = activity.getGLView().getRenderer();
		// Groups map to indexes in the order of the array below: map 0, dashboard 1, active 2,
		// files 3.
		activity.findViewById(R.id.active_group).performClick();
		settle(host);
		assertEquals(2, renderer.getStateMachine().getCurrentIndex());

		// Seen from the active screen: the map both ways round, the dashboard to the left, the files to the right.
		activity.openSettings();
		int[] groups = {R.id.map_group, R.id.dashboard_group, R.id.active_group, R.id.files_group};
		String arrows = "";
		for (int id : groups) {
			View group = activity.findViewById(id);
			// Per group: a star when it has no click listener, meaning it is the current screen,
			// then < and > for each visible arrow. From screen 2 this gives "<> < * > ".
			arrows += (group.hasOnClickListeners() ? "" : "*")
					+ (group.findViewById(R.id.left_arrow).getVisibility() == View.VISIBLE ? "<" : "")
					+ (group.findViewById(R.id.right_arrow).getVisibility() == View.VISIBLE ? ">" : "") + " ";
		}
		assertEquals("<> < * > ", arrows);
		activity.findViewById(R.id.map_group).performClick();
		settle(host);
		assertEquals(0, renderer.getStateMachine().getCurrentIndex());

		// A fast move over 40% of the width swipes forward; a right swipe from the map wraps to the files.
		long t = SystemClock.uptimeMillis();
		// Down at x 400 and a move to x 100 50 ms later is 300 px to the left, fast enough to
		// count as a forward swipe, so index 0 becomes 1.
		activity.getGLView().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		activity.getGLView().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		settle(host);
		assertEquals(1, renderer.getStateMachine().getCurrentIndex());
		// RIGHT steps back: 1 goes to 0, then 0 wraps round to the last index, 3.
		renderer.pan(SwipeDirection.RIGHT);
		settle(host);
		renderer.pan(SwipeDirection.RIGHT);
		settle(host);
		assertEquals(3, renderer.getStateMachine().getCurrentIndex());
	}
}
