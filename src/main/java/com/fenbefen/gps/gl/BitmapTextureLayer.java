/*
 * Carries a bitmap from any thread to the GL thread. setBitmap parks it under the object's lock.
 * Each draw uploads it into the texture handle taken from TextureCache on attach, returns it to
 * BitmapPool, and only then lets TexturedQuad draw. Until a first upload after attach, draw paints
 * nothing.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;

import com.fenbefen.gps.render.BitmapPool;
import com.fenbefen.gps.render.TextureCache;
import com.fenbefen.gps.render.TextureHandle;

/**
 * Quad showing a bitmap painted by an overlay renderer. setBitmap may be called from any thread;
 * the bitmap is uploaded on the next draw, on the GL thread, and then returned to the pool.
 */
public final class BitmapTextureLayer extends TexturedQuad
{
	LayerTapListener tapListener;
	TextureHandle texture;
	/**
	 * The newest bitmap not yet uploaded, guarded by this object's lock; the layer holds it until
	 * it is uploaded or replaced, and then recycles it.
	 */
	Bitmap pendingBitmap;
	/**
	 * True once a bitmap reached the current texture. It is cleared only by onAttach, so later
	 * draws without a new bitmap reuse the last upload.
	 */
	boolean loaded;

	public BitmapTextureLayer(GlLayer parent, int segments)
	{
		super(parent, segments);
	}

	public final synchronized void setBitmap(Bitmap bitmap)
	{
		// A newer bitmap replaces one that was never uploaded, so the older one goes back to the
		// pool instead of being lost.
		if (pendingBitmap != null)
			BitmapPool.recycle(pendingBitmap);
		pendingBitmap = bitmap;
	}

	@Override
	public final TextureHandle getTexture()
	{
		return texture;
	}

	@Override
	public final void onAttach()
	{
		super.onAttach();
		texture = TextureCache.acquire();
		// A freshly acquired handle carries no upload, so drawing waits for the next pending
		// bitmap.
		loaded = false;
	}

	@Override
	public final void detach()
	{
		super.detach();
		// The handle goes back to the pool; onAttach takes one again.
		if (texture != null)
			TextureCache.release(texture);
		texture = null;
	}

	@Override
	public final void draw(float[] matrix, RenderQuality quality)
	{
		synchronized (this)
		{
			// Without a texture the bitmap stays pending until the layer is attached.
			if (pendingBitmap != null && texture != null)
			{
				texture.upload(pendingBitmap);
				BitmapPool.recycle(pendingBitmap);
				pendingBitmap = null;
				loaded = true;
			}
		}

		if (loaded)
			super.draw(matrix, quality);
	}
}
