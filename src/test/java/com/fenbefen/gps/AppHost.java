/*
 * Builds the running app for a test under Robolectric. It picks the offline map when no map source
 * is set, then creates the GPS service and registers that service's binder so that MainActivity's
 * bind reaches it. It then runs MainActivity through setup and drains the main looper. frame()
 * drives the map renderer by hand: the surface is created on the first call only, then one frame
 * is drawn. Tests call start() once, then call frame() after each input so the gauges and lists
 * show it.
 */
package com.fenbefen.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.PrefKey;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would under Robolectric: the application from the manifest, then the
 * GPS service that MainActivity starts and binds (Robolectric creates no service by itself), then
 * MainActivity through onCreate, onStart and onResume.
 */
public final class AppHost {

	public final ServiceController<GPSService> service;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private AppHost(Intent launch) {
		Application app = RuntimeEnvironment.getApplication();
		// Tests draw the offline map unless they chose a source: no test asks a tile server on the internet.
		if (FidgetApplication.getPrefsManager().getString(PrefKey.MapTypeId).isEmpty())
			FidgetApplication.getPrefsManager().setValue(PrefKey.MapTypeId, "offline");
		// The service is created before the activity, because the activity binds to it during
		// setup and Robolectric would otherwise find nothing to connect.
		service = Robolectric.buildService(GPSService.class).create();
		// The binder comes from the service's own onBind and is registered with the shadow
		// application, so a bindService for this component connects to this same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GPSService.class), service.get().onBind(new Intent(app, GPSService.class)));
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		// Runs work that setup left posted on the main looper, such as the service connection
		// callback.
		idle();
	}

	public static AppHost start() {
		return new AppHost(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Belongs to this host, so each test's first frame() creates the surface once before any
	 * drawing.
	 */
	private boolean surfaceReady;

	/** Draws one GL frame as the GL thread would (the surface is made once, 480 x 800), then runs the main looper. */
	public void frame() {
		MapRenderer renderer = activity.getGLView().getRenderer();
		if (!surfaceReady) {
			// The nulls stand where the GL thread would pass its GL and config objects.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
			surfaceReady = true;
		}
		renderer.onDrawFrame(null);
		idle();
	}

	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	/**
	 * Static so tests can drain the main looper between steps without a host.
	 */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
