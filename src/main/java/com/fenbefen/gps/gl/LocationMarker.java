/*
 * Draws a track's current position as a line layer whose vertices come from the RouteProjector's
 * current MapState. setLocationSource moves this marker's listener registration to the new track
 * and hands that track to the projector. Track changes arrive through onNodeChanged as redraw
 * requests. updateProvider rebuilds the projection for a bounding box and then asks for a redraw.
 * onAttach must run before drawing so the shared flat-colour shader is loaded.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;
import android.location.Location;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.render.MapState;
import com.fenbefen.gps.render.ProgramEntry;
import com.fenbefen.gps.render.RouteProjector;
import com.fenbefen.gps.render.ShaderProgram;
import com.fenbefen.gps.render.ShaderProgramCache;

/**
 * Draws the location of a track as projected by its {@link RouteProjector}.
 */
public final class LocationMarker extends LineLayer implements Listener {
	public LocationMarker(GlLayer role) {
		super(role);
		locationProvider = new RouteProjector(role.getRoot());
	}

	/**
	 * Returns null while the projector has no current state; otherwise returns that state's
	 * nearest location.
	 */
	public final Location getLocation() {
		if (locationProvider == null) {
			return null;
		}
		MapState current = locationProvider.getCurrent();
		if (current == null) {
			return null;
		}
		return current.getNearestLocation();
	}

	/**
	 * Unregisters from the previous track first, so the marker never listens to two tracks at
	 * once. Passing null detaches it and also clears the projector's track.
	 */
	public final void setLocationSource(Track track) {
		if (locationSource != null) {
			locationSource.removeListener(this);
		}

		this.locationSource = track;

		locationProvider.setTrack(track);
		if (locationSource != null) {
			locationSource.addListener(this);
		}

	}

	Track locationSource;

	/**
	 * Shared shader that multiplies each position by uMVPMatrix and fills with the single vColor
	 * uniform.
	 */
	static final ProgramEntry PROGRAM;

	static {
		final String vertexShader = "uniform mat4 uMVPMatrix;"
				+ "attribute vec4 vPosition;" + "void main() {"
				+ "  gl_Position = vPosition * uMVPMatrix;" + "}";

		final String fragmentShader = "precision mediump float;"
				+ "uniform vec4 vColor;" + "void main() {"
				+ "  gl_FragColor = vColor;" + "}";

		PROGRAM = new ProgramEntry(vertexShader, fragmentShader);

	}

	/**
	 * RGBA in the 0..1 range: a light green at full opacity.
	 */
	float[] color = { 0.6f, 1.0f, 0.6f, 1.0f };

	final RouteProjector locationProvider;
	float[] coords = null;
	ShaderProgram program;

	/**
	 * Unlike getLocation, this assumes the projector already has a current state.
	 */
	@Override
	public final float[] getVertices() {
		return locationProvider.getCurrent().getVertices();
	}

	@Override
	public final float[] getColor() {
		return color;
	}

	@Override
	public final ShaderProgram getShader() {
		return program;
	}

	@Override
	public final void onAttach() {
		program = ShaderProgramCache.getOrCreate(PROGRAM);
	}

	@Override
	public final void onBoundsChanged(RectF bounds) {
	}

	@Override
	public final boolean onDrag(float x, float y) {
		return false;
	}

	@Override
	public final void onNodeChanged() {
		requestRedraw();
	}

	/**
	 * Rebuilds before requesting a redraw, so the next frame uses the new projection.
	 */
	public final void updateProvider(BoundingBox area, boolean autofollow) {
		locationProvider.rebuild(area, autofollow);

		requestRedraw();
	}

	@Override
	public final void onLayerIndex(int layerIndex) {
	}

	@Override
	public final void draw(float[] parent, RenderQuality quality) {
		super.draw(parent, quality);

	}

	@Override
	public final float[] getSelectedColor() {
		return coords;
	}

	@Override
	public final void onHide() {
	}

	public final RouteProjector getProvider() {
		return locationProvider;
	}

}
