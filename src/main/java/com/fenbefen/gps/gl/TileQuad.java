/*
 * Draws one map tile as a textured quad made of two triangles. It samples either the whole tile
 * texture or, when subdivisions is above 1, one sub-square of a coarser tile chosen by offsetX and
 * offsetY. Instances are reused through reset, and setTile must come before onAttach. setCorners
 * fills the corner positions and their matching texture coordinates before drawing. draw lets the
 * tile trim itself under low memory and, when the quad is drawn, records drawZoom as the tile's
 * last used zoom.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import com.fenbefen.gps.cache.Vector3;
import com.fenbefen.gps.render.ProgramEntry;
import com.fenbefen.gps.render.ShaderProgram;
import com.fenbefen.gps.render.ShaderProgramCache;
import com.fenbefen.gps.render.Tile;
import com.fenbefen.gps.render.TextureHandle;

public final class TileQuad extends GlPrimitive {
	static final ProgramEntry PROGRAM;

	static {

		final String vertexShader = "uniform mat4 uMVPMatrix;"
				+ "attribute vec4 vPosition;"
				+ "attribute vec2 aTexCoordinate;"
				+ "varying vec2 vTexCoordinate;" + "void main() {  "
				+ "gl_Position = vPosition * uMVPMatrix;"
				+ "  vTexCoordinate = aTexCoordinate;" + "}";

		final String fragmentShader = "precision mediump float;"
				+ "uniform vec4 vColor;" + "uniform sampler2D uTexture;"
				+ "varying vec2 vTexCoordinate;" + "void main() {"
				+ "  gl_FragColor = vColor * texture2D(uTexture, vTexCoordinate);"
				+ "}";

		PROGRAM = new ProgramEntry(vertexShader, fragmentShader);

	}

	int tileX, tileY, zoom, subdivisions;

	int offsetX, offsetY;

	final float vertices[] = new float[4 * 3];
	final float texCoords[] = new float[4 * 2];
	/**
	 * Corners are stored in the order p0, p2, p1, p3, so triangles 0-1-2 and 2-1-3 share the edge
	 * between slots 1 and 2 and together cover the quad.
	 */
	final short indices[] = new short[] { 0, 1, 2, 2, 1, 3 };

	final float colors[] = new float[] { 1f, 1f, 1f, 1f };

	int drawZoom;

	Tile tile;

	private boolean drawn;

	public TileQuad(GlLayer role, int tileX, int tileY, int zoom,
			int subdivisions, int offsetX, int offsetY) {
		super(role);
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.subdivisions = subdivisions;
		this.offsetX = offsetX;
		this.offsetY = offsetY;

	}

	/**
	 * Leaves tile, drawZoom and the drawn flag as they were; callers set the new tile and clear
	 * drawn separately.
	 */
	public final void reset(GlLayer role, int tileX, int tileY, int zoom,
			int subdivisions, int offsetX, int offsetY) {
		this.parent = role;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.subdivisions = subdivisions;
		this.offsetX = offsetX;
		this.offsetY = offsetY;

	}

	/**
	 * Each corner samples a 1/subdivisions slice of the texture. With 4 subdivisions and offset
	 * (1, 2), s runs from 0.25 to 0.5 and t from 0.5 to 0.75.
	 */
	public final void setCorners(Vector3 p0, Vector3 p1, Vector3 p2, Vector3 p3) {
		float tilePart = 1f / subdivisions;
		setVertex(0, p0, offsetX * tilePart, offsetY * tilePart);
		setVertex(1, p2, offsetX * tilePart, (offsetY + 1) * tilePart);
		setVertex(2, p1, (offsetX + 1) * tilePart, offsetY * tilePart);
		setVertex(3, p3, (offsetX + 1) * tilePart, (offsetY + 1) * tilePart);
	}

	private void setVertex(int i, Vector3 p, float s, float t) {
		vertices[i * 3 + 0] = p.x;
		vertices[i * 3 + 1] = p.y;
		vertices[i * 3 + 2] = p.z;
		texCoords[i * 2 + 0] = s;
		texCoords[i * 2 + 1] = t;
	}

	@Override
	public final float[] getVertices() {
		return vertices;
	}

	@Override
	public final float[] getTextureCoords() {
		return texCoords;
	}

	@Override
	public final short[] getIndices() {
		return indices;
	}

	@Override
	public final float[] getColors() {
		return colors;
	}

	@Override
	public final TextureHandle getTexture() {
		// Requires setTile to have been called; tile is dereferenced without a check.
		return tile.texture;
	}

	@Override
	public final ShaderProgram getProgram() {
		return program;
	}

	@Override
	public final void prepareBuffers() {
	}

	@Override
	public final void onAttach() {
		program = ShaderProgramCache.getOrCreate(PROGRAM);
		// setTile must come before onAttach, because the tile is acquired here.
		tile.acquireTexture();
	}

	@Override
	public final void detach() {
		super.detach();
		tile.releaseTexture();
	}

	@Override
	public final void onBoundsChanged(RectF bounds) {
	}

	ShaderProgram program;

	@Override
	public final boolean onDrag(float x, float y) {
		return false;
	}

	@Override
	public final void onLayerIndex(int layerIndex) {
	}

	@Override
	public final void draw(float[] parent, RenderQuality quality) {
		// Trimming runs before the check, so the check sees the state after trimming. The quad is
		// drawn and its lastUsedZoom set only when isReleased() is true.
		tile.trimIfLowMemory(getRoot());
		if (tile.isReleased()) {
			super.draw(parent, quality);
			tile.setLastUsedZoom(drawZoom);
		}
		// Set on every call, including when the tile was skipped, so isDrawn reports only that
		// draw ran.
		drawn = true;
	}

	public final boolean loadBuffers() {
		return tile.isReleased();
	}

	@Override
	public final void onHide() {
	}

	public final void setTile(Tile tile) {
		this.tile = tile;
	}

	public final Tile getTile() {
		return tile;
	}

	/**
	 * Stored, then written to the tile as its last used zoom each time the quad is actually drawn.
	 */
	public final void setDrawZoom(int level) {
		this.drawZoom = level;
	}

	public final void resetDrawn() {
		this.drawn = false;
	}

	public final boolean isDrawn() {
		return drawn;
	}

}
