/*
 * Turns scroll and fling gestures into map moves through MapController, and limits long presses to
 * one open dialog. onFling stores a velocity. Each draw moves the map by velocity times elapsed
 * time, decays the velocity and requests another frame until the speed dies out. onScroll or
 * leaving the screen stops the fling. dialogOpen is set by a long press and cleared only by
 * resetState.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.ui.AddWaypointDialog;

/**
 * The map screen: its buttons as an OverlayGroup, and the gestures on the map. A scroll pans the
 * map, a fling keeps it moving with decaying speed, and a long press opens the add-waypoint
 * dialog. Distances are in view widths, speeds in view widths per second.
 */
public final class FlingGestureLayer extends OverlayGroup implements TransitionListener {

	/**
	 * Scratch point reused by every pan, so moving the map allocates nothing.
	 */
	final GeoPoint center = new GeoPoint();
	float flingX, flingY;
	long lastStep;
	boolean dialogOpen;

	public FlingGestureLayer(GlLayer parent) {
		super(parent);
	}

	/**
	 * Moves the map centre by (dx, dy) on the screen, undoing the map bearing.
	 */
	private void pan(float dx, float dy) {
		MapController con = MapController.getInstance();
		BoundingBox viewport = con.getViewport();
		// The viewport is one unit wide at its own zoom level.
		double zoom = viewport.getZoomLevel();
		double angle = Math.toRadians(con.getBearing());
		center.setLatLng(viewport.getCenterLatitude(), viewport.getCenterLongitude());
		// Rotates the screen offset into map axes by the bearing. At bearing 90°, cos is 0 and sin
		// is 1, so pixel X grows by dy and pixel Y shrinks by dx.
		center.setTile(center.getPixelX(zoom) + dx * Math.cos(angle) + dy * Math.sin(angle),
				center.getPixelY(zoom) - dx * Math.sin(angle) + dy * Math.cos(angle), zoom);
		con.moveTo(center, zoom);
	}

	@Override
	public final void draw(float[] matrix, RenderQuality quality) {
		if (flingX != 0 || flingY != 0) {
			long now = System.currentTimeMillis();
			// At most 100 ms per step, so a stalled frame does not throw the map away.
			float t = Math.min(now - lastStep, 100) / 1000f;
			lastStep = now;
			pan(flingX * t, flingY * t);
			// The speed decays at rate 4 per second. A 100 ms step keeps exp(-0.4), about 67 %,
			// and one second of steps keeps about 2 %. Because the factors multiply, the result is
			// the same however the time is split into frames, as long as no step hits the cap.
			float decay = (float) Math.exp(-4 * t);
			flingX *= decay;
			flingY *= decay;
			// Below a combined speed of 0.05 view widths per second the fling ends. Otherwise the
			// requested render brings the next draw, which takes the next step.
			if (Math.abs(flingX) + Math.abs(flingY) < 0.05f) {
				flingX = flingY = 0;
			} else {
				getRoot().requestRender(RenderQuality.GENERIC, false);
			}
		}
		super.draw(matrix, quality);
	}

	@Override
	public final void onScroll(float dx, float dy) {
		flingX = flingY = 0;
		pan(dx, dy);
	}

	/**
	 * vy comes in view heights per second and is turned into view widths.
	 */
	@Override
	public final void onFling(float vx, float vy) {
		flingX = vx;
		flingY = vy * getRoot().getZoom();
		// The first step is measured from this moment, so the fling does not start with a jump
		// sized by an older timestamp.
		lastStep = System.currentTimeMillis();
		getRoot().requestRender(RenderQuality.GENERIC, false);
	}

	/**
	 * Opens the dialog on the UI thread; one at a time, until resetState.
	 */
	@Override
	public final void onLongPress(float x, float y) {
		if (dialogOpen)
			return;
		// The flag is set before posting, so a second long press that comes before the dialog
		// appears is also ignored.
		dialogOpen = true;
		final MainActivity activity = getRoot().getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AddWaypointDialog(activity, null, FlingGestureLayer.this).show();
			}
		});
	}

	public final void resetState() {
		dialogOpen = false;
	}

	@Override
	public final void onTransition(TransitionEvent event, GlLayer view) {
		// Leaving the map stops a running fling.
		if (event == TransitionEvent.LEAVING && view == this) {
			flingX = flingY = 0;
		}
	}
}
