/*
 * Base of the scene-graph nodes. It keeps the parent link, which getRoot follows up to the root
 * and through which getAnimationScheduler inherits a scheduler. It also holds two flags,
 * needsLayout and pendingUpdate, for subclasses to act on. Subclasses implement draw and the event
 * callbacks. The static helpers wrap GLES20 calls, so they need a thread with a current GL
 * context.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.gl.animation.AnimationScheduler;

/**
 * Base of every node in the scene graph. The root has no parent and is the TileLoader.
 */
public abstract class GlLayer
{
	GlLayer parent;
	boolean pendingUpdate;
	/**
	 * Starts true so the first draw lays out. requestRedraw sets it, and a subclass clears it once
	 * it has rebuilt, as LineLayer.draw does.
	 */
	boolean needsLayout = true;
	AnimationScheduler animationScheduler;

	public GlLayer(GlLayer parent)
	{
		this.parent = parent;
	}

	public abstract void draw(float[] matrix, RenderQuality quality);

	public abstract void onMatrixChanged(float[] matrix);

	public abstract void onAttach();

	public abstract void onBoundsChanged(RectF bounds);

	public abstract boolean onDrag(float x, float y);

	public abstract void onLayerIndex(int layerIndex);

	public abstract void onHide();

	public boolean isEnabled()
	{
		return true;
	}

	public final void requestRedraw()
	{
		needsLayout = true;
	}

	public final boolean isNeedsLayout()
	{
		return needsLayout;
	}

	public final void clearNeedsLayout()
	{
		needsLayout = false;
	}

	public final void markDirty()
	{
		pendingUpdate = true;
	}

	/**
	 * Lays out again and re-reads the display states of the children (isEnabled).
	 */
	public void invalidate()
	{
		requestRedraw();
		isEnabled();
		// Setting needsLayout does not schedule a frame by itself, so the root is asked for one.
		getRoot().requestRender(RenderQuality.GENERIC, false);
	}

	public final GlLayer getParent()
	{
		return parent;
	}

	public final TileLoader getRoot()
	{
		GlLayer layer = this;
		// The root is the layer with a null parent. The cast throws ClassCastException if that
		// layer is not a TileLoader.
		while (layer.parent != null)
			layer = layer.parent;
		return (TileLoader) layer;
	}

	public final AnimationScheduler getAnimationScheduler()
	{
		// A layer without its own scheduler uses the nearest ancestor's. The result is null when
		// no layer up to the root has one.
		if (animationScheduler == null && parent != null)
			return parent.getAnimationScheduler();
		return animationScheduler;
	}

	public final void setAnimationScheduler(AnimationScheduler animationScheduler)
	{
		this.animationScheduler = animationScheduler;
	}

	/**
	 * Returns true, after logging it, when GL reports an error.
	 */
	public static boolean checkGlError(String op)
	{
		// glGetError returns and resets one recorded error flag per call, so one check reports at
		// most one error.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			Log.e("GlLayer", op + ": glError " + error);
			return true;
		}
		return false;
	}

	public static int createTexture()
	{
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		// glGenTextures only reserves the name. bindTexture gives it storage.
		return ids[0];
	}

	public static void bindTexture(int textureId, Bitmap bitmap)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Only level 0 is uploaded; the LINEAR minification filter needs no mipmaps. Clamping
		// keeps samples at the border from wrapping to the opposite edge.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
