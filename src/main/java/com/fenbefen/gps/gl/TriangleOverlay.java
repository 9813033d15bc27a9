/*
 * Draws a fixed four-vertex shape in a flat colour through the line-layer path. Whenever the
 * inverted view matrix changes, the shape is shifted vertically according to the view's aspect
 * ratio. setSize must come before onMatrixChanged for the shift to use the current size. hide
 * stops all later drawing, since nothing here sets visible back to true.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.fenbefen.gps.render.ProgramEntry;
import com.fenbefen.gps.render.ShaderProgram;
import com.fenbefen.gps.render.ShaderProgramCache;

public final class TriangleOverlay extends LineLayer {
	public TriangleOverlay(GlLayer role) {
		super(role);
	}

	static final ProgramEntry PROGRAM;

	static {
		final String vertexShader = "uniform mat4 uMVPMatrix;" +
				"attribute vec4 vPosition;" + "void main() {"
				+ "  gl_Position = vPosition * uMVPMatrix;" + "}";

		final String fragmentShader = "precision mediump float;"
				+ "uniform vec4 vColor;" + "void main() {"
				+ "  gl_FragColor = vColor;" + "}";

		PROGRAM = new ProgramEntry(vertexShader, fragmentShader);
	}
	boolean visible = true;

	ShaderProgram program;

	/**
	 * Four vertices as x, y, z triples.
	 */
	float vertices[] = { 0.0f, 0.5f, 0.0f, 1.0f, 0.5f, 0.0f, 0.5f, -1.0f,
			0.0f, 0.5f, 2.0f, 0.0f };

	float opaqueGreen[] = { 1.0f, 0.0f, 1.0f, 0.5f };

	@Override
	public final float[] getVertices() {
		return vertices;
	}

	@Override
	public final float[] getColor() {
		return opaqueGreen;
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
	public final boolean onDrag(float x, float y) {
		return false;
	}

	float aspectRatio;

	public final void setSize(int width, int height) {
		// Height over width, so a 1080 by 1920 view gives about 1.78.
		aspectRatio = (float) height / width;
	}

	@Override
	public final float[] getSelectedColor() {
		return null;
	}

	@Override
	public final void onHide() {
	}

	@Override
	public final void onLayerIndex(int layerIndex) {
	}

	@Override
	public final void onBoundsChanged(RectF bounds) {
	}

	@Override
	public final void onMatrixChanged(float[] invertedMatrix) {
		System.arraycopy(invertedMatrix, 0, modelMatrix, 0, 16);
		// Moves the shape up by half the amount the aspect ratio exceeds 1: 1.78 gives about 0.39,
		// and an unset ratio of 0 gives -0.5.
		Matrix.translateM(modelMatrix, 0, 0, (aspectRatio - 1) / 2, 0);
		rebuildVertices();
	}

	@Override
	public final void draw(float[] parent, RenderQuality quality) {
		if (visible) {
			super.draw(parent, quality);
		}
	}

	public final void hide() {
		visible  = false;
	}

}
