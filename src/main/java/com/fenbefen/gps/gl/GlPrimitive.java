/*
 * Base for a drawable scene primitive whose subclasses supply vertices, optional indices, colour,
 * shader program, texture and texture coordinates. loadBuffers multiplies each vertex by the model
 * matrix on the CPU and copies the result, the texture coordinates and the indices into
 * native-order direct buffers. It runs when draw finds a pending layout and on every
 * onMatrixChanged. draw then binds the shader inputs, passes only the camera matrix as uMVPMatrix,
 * and issues an indexed or a plain triangle draw. Drag events go to the owning Scene, which is set
 * through the package-private setOwner.
 */
package com.fenbefen.gps.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.fenbefen.gps.render.ShaderProgram;
import com.fenbefen.gps.render.TextureHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Generic OpenGL basic primitive
 *
 */
public abstract class GlPrimitive extends GlLayer
{

	/**
	 * Shader attribute and uniform locations; -1 means not looked up yet. Each is fetched once, on
	 * first use in draw, and reused afterwards.
	 */
	private int positionHandle = -1;
	private int textureUniform = -1;
	private int textureCoordHandle = -1;
	private int colorHandle = -1;
	private int mvpMatrixHandle = -1;

	private FloatBuffer vertexBuffer;

	private Scene owner;

	ByteBuffer vertexByteBuffer;

	private FloatBuffer textureBuffer;
	ByteBuffer textureByteBuffer;

	private ShortBuffer indexBuffer;
	private int vertexCount;
	private int indexCount;

	/**
	 * Model transform copied in by onMatrixChanged and applied to the vertices in loadBuffers, not
	 * in the shader.
	 */
	final float[] modelMatrix = new float[16];

	/**
	 * Scratch copy of the transformed xyz values, reallocated only when the source array length
	 * changes.
	 */
	float[] transformedVertices;

	boolean enabled = true;

	final float[] tmpVector = new float[4];
	final float[] tmpResult = new float[4];

	public GlPrimitive(GlLayer parent)
	{
		super(parent);
	}

	@Override
	public void draw(float[] cameraMatrix, RenderQuality quality)
	{
		if (!enabled)
			return;

		if (isNeedsLayout())
		{
			clearNeedsLayout();
			// prepareBuffers runs first so that the getters read by loadBuffers return current
			// data.
			prepareBuffers();
			loadBuffers();
		}

		ShaderProgram program = getProgram();

		GLES20.glUseProgram(program.getHandle());

		if (positionHandle < 0)
			positionHandle = GLES20.glGetAttribLocation(program.getHandle(), "vPosition");

		// Texture setup runs only if the last loadBuffers received non-null texture coordinates.
		if (textureBuffer != null)
		{
			if (textureUniform < 0)
				textureUniform = GLES20.glGetUniformLocation(program.getHandle(), "uTexture");

			if (textureCoordHandle < 0)
				textureCoordHandle = GLES20.glGetAttribLocation(program.getHandle(), "aTexCoordinate");

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());
			GLES20.glUniform1i(textureUniform, 0);

			textureBuffer.position(0);
			GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
			GLES20.glEnableVertexAttribArray(textureCoordHandle);
		}

		GLES20.glEnableVertexAttribArray(positionHandle);

		// Stride 12 is three 4-byte floats, so the buffer holds tightly packed xyz triples.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

		if (colorHandle < 0)
			colorHandle = GLES20.glGetUniformLocation(program.getHandle(), "vColor");

		// getColors must supply at least one RGBA vec4, which is four floats.
		GLES20.glUniform4fv(colorHandle, 1, getColors(), 0);

		if (mvpMatrixHandle < 0)
			mvpMatrixHandle = GLES20.glGetUniformLocation(program.getHandle(), "uMVPMatrix");

		checkGlError("glGetUniformLocation");
		// Only the camera matrix is passed, because the model matrix is already baked into the
		// vertex buffer.
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, cameraMatrix, 0);
		checkGlError("glUniformMatrix4fv");

		if (indexBuffer == null)
		{
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		}
		else
		{
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		}

		// Only the position array is disabled here; the texture coordinate array stays enabled.
		GLES20.glDisableVertexAttribArray(positionHandle);
	}

	public abstract float[] getVertices();

	public abstract short[] getIndices();

	public abstract float[] getColors();

	public abstract ShaderProgram getProgram();

	public abstract float[] getTextureCoords();

	public abstract TextureHandle getTexture();

	public abstract void prepareBuffers();

	@Override
	public void onAttach()
	{

	}

	@Override
	public final void onMatrixChanged(float[] newMatrix)
	{
		// Copies the 16 floats so the caller may reuse its array, then re-transforms the vertices
		// immediately.
		System.arraycopy(newMatrix, 0, modelMatrix, 0, 16);
		loadBuffers();
	}

	private void loadBuffers()
	{
		final float[] vertices = getVertices();
		vertexCount = vertices.length / 3;

		// Reallocates only when the buffer is too small, and a larger earlier buffer is reused.
		// For example, 18 floats make 6 vertices and need 72 bytes.
		if (vertexByteBuffer == null || vertexBuffer.capacity() < vertices.length)
		{
			vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
			vertexByteBuffer.order(ByteOrder.nativeOrder());

			vertexBuffer = vertexByteBuffer.asFloatBuffer();
		}

		if (transformedVertices == null || transformedVertices.length != vertices.length)
		{
			transformedVertices = new float[vertices.length];
		}

		vertexBuffer.position(0);

		for (int i = 0; i < vertexCount; i++)
		{
			tmpVector[0] = vertices[i * 3 + 0];
			tmpVector[1] = vertices[i * 3 + 1];
			tmpVector[2] = vertices[i * 3 + 2];
			// With w set to 1, the translation part of the model matrix applies.
			tmpVector[3] = 1.0f;

			Matrix.multiplyMV(tmpResult, 0, modelMatrix, 0, tmpVector, 0);
			transformedVertices[i * 3 + 0] = tmpResult[0];
			transformedVertices[i * 3 + 1] = tmpResult[1];
			transformedVertices[i * 3 + 2] = tmpResult[2];
		}

		vertexBuffer.put(transformedVertices);
		vertexBuffer.position(0);

		final float[] textureCoords = getTextureCoords();
		if (textureCoords != null)
		{
			if (textureByteBuffer == null || textureBuffer.capacity() < textureCoords.length)
			{
				textureByteBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
				textureByteBuffer.order(ByteOrder.nativeOrder());
				textureBuffer = textureByteBuffer.asFloatBuffer();
			}
			textureBuffer.put(textureCoords);
			textureBuffer.position(0);
		}

		final short[] indices = getIndices();
		if (indices != null)
		{
			indexCount = indices.length;

			// The index buffer is rebuilt on every call, at 2 bytes per short.
			ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
			indexByteBuffer.order(ByteOrder.nativeOrder());

			indexBuffer = indexByteBuffer.asShortBuffer();
			indexBuffer.put(indices);
			indexBuffer.position(0);
		}
	}

	public void detach()
	{
		owner.setCurrent(null);
	}

	@Override
	public boolean onDrag(float xDiff, float yDiff)
	{
		// Only the horizontal delta is forwarded; without an owner the drag is not consumed.
		return owner != null ? owner.onDrag(this, xDiff) : false;
	}

	public final Scene getOwner()
	{
		return owner;
	}

	final void setOwner(Scene owner)
	{
		this.owner = owner;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
