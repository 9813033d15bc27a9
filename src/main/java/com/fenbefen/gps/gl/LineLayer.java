/*
 * Pulls vertices from the subclass, transforms them by the latest model matrix into a direct float
 * buffer, and draws them with GL_LINES. Both onMatrixChanged and a pending layout rebuild the
 * buffer. Rebuilding and binding both hold the layer's lock, so a rebuild on another thread cannot
 * swap the buffer while draw is binding it.
 */
package com.fenbefen.gps.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.fenbefen.gps.render.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws its vertices as separate line segments, two vertices each, in one color. As in
 * GlPrimitive the model matrix is applied to the vertices on the CPU and only the camera matrix
 * goes to the shader.
 */
public abstract class LineLayer extends GlLayer
{
	/**
	 * Stays the identity until the first onMatrixChanged.
	 */
	final float[] modelMatrix = new float[16];
	/**
	 * Scratch vector, reused for every vertex inside the synchronized rebuild.
	 */
	final float[] tmpVector = new float[4];
	FloatBuffer vertexBuffer;
	/**
	 * The number of whole xyz triples last written; 7 floats give 2 vertices. GL_LINES pairs
	 * vertices, so with an odd count the last vertex is not drawn.
	 */
	int vertexCount;

	public LineLayer(GlLayer parent)
	{
		super(parent);
		Matrix.setIdentityM(modelMatrix, 0);
	}

	public abstract float[] getVertices();

	public abstract float[] getColor();

	public abstract ShaderProgram getShader();

	/**
	 * Drawn instead of getColor when not null.
	 */
	public abstract float[] getSelectedColor();

	@Override
	public void onMatrixChanged(float[] matrix)
	{
		System.arraycopy(matrix, 0, modelMatrix, 0, 16);
		rebuildVertices();
	}

	/**
	 * Transforms the current vertices by modelMatrix into the vertex buffer.
	 */
	public final synchronized void rebuildVertices()
	{
		final float[] vertices = getVertices();
		// The buffer only grows. A shorter vertex list reuses it, and vertexCount limits what is
		// drawn.
		if (vertexBuffer == null || vertexBuffer.capacity() < vertices.length)
			vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		vertexCount = vertices.length / 3;
		vertexBuffer.position(0);
		for (int i = 0; i < vertexCount; i++)
		{
			tmpVector[0] = vertices[i * 3 + 0];
			tmpVector[1] = vertices[i * 3 + 1];
			tmpVector[2] = vertices[i * 3 + 2];
			tmpVector[3] = 1.0f;
			Matrix.multiplyMV(tmpVector, 0, modelMatrix, 0, tmpVector, 0);
			vertexBuffer.put(tmpVector, 0, 3);
		}
		// Rewound so the attribute pointer starts reading at the first vertex.
		vertexBuffer.position(0);
	}

	@Override
	public void draw(float[] cameraMatrix, RenderQuality quality)
	{
		if (isNeedsLayout())
		{
			clearNeedsLayout();
			rebuildVertices();
		}

		ShaderProgram program = getShader();
		int handle = program.getHandle();
		GLES20.glUseProgram(handle);

		int positionHandle = GLES20.glGetAttribLocation(handle, "vPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		synchronized (this)
		{
			// A stride of 12 bytes is three floats, matching the xyz triples that rebuildVertices
			// writes.
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

			float[] color = getSelectedColor() != null ? getSelectedColor() : getColor();
			GLES20.glUniform4fv(GLES20.glGetUniformLocation(handle, "vColor"), 1, color, 0);
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(handle, "uMVPMatrix"), 1, false, cameraMatrix, 0);
			checkGlError("glUniformMatrix4fv");

			GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
		}
		GLES20.glDisableVertexAttribArray(positionHandle);
	}
}
