/*
 * Draws one LocationMarker for each visible Track in the GPS track group. The constructor starts
 * an UpdateThread and registers it for viewport changes. That thread records the new centre and
 * zoom and refreshes the marker data off the draw path. draw wakes the thread when drawing at HIFI
 * quality or above. When the layout flag is set, draw rebuilds activeItems, reusing cached
 * markers. For each marker, draw then shifts its state by the centre offset, scales it by the zoom
 * difference, and rotates it by the map bearing. activeItems is shared with the thread, and both
 * sides lock it.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.render.MapState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public final class TrackLayer extends GlLayer implements Listener
{	
	TrackGroup host;
	UpdateThread updater;
	
	final float[] mvpMatrix = new float[16];
	final float[] baseMatrix = new float[16];
	float aspectRatio;
	/**
	 * UpdateThread refreshes a marker when its rendered scale differs from the viewport zoom by
	 * more than half this value.
	 */
	public static final double angleThreshold = BoundingBox.log2(2.0);
	/**
	 * centerPoint and zoomLevel are written by UpdateThread.onViewportChanged and read in draw.
	 */
	final GeoPoint centerPoint = new GeoPoint();
	float rotation;
	double zoomLevel;
	
	HashMap itemsByPoint;
	Vector activeItems;
	ArrayList itemPool;
	final RectF viewBounds = new RectF();
	/**
	 * Static, so every TrackLayer and thread shares one 15-second full-update clock.
	 */
	static long lastUpdateTime;
	
	/**
	 * Set by draw at high quality and cleared by the update thread after a pass.
	 */
	boolean hifiPending;
	
	
	public TrackLayer(GlLayer parent, TrackGroup owner)
	{
		super(parent);
		rotation = 0;
		zoomLevel = 1.0;
		this.itemsByPoint = new HashMap();
		this.activeItems = new Vector();
		this.itemPool = new ArrayList();
		this.host = owner;
		updater = new UpdateThread(this);
		owner.addListener(this);
		updater.start();

		// Until this registration the thread hears of no viewport change and only wakes on draw or
		// its 15-second timeout.
		MapController.getInstance().addListener(updater);
	}
	public final synchronized LocationMarker getItem(Track e)
	{
		return (LocationMarker) this.itemsByPoint.get(e);
	}
	
	@Override
	public final void draw(float[] parentMatrix, RenderQuality quality)
	{
		// Compares ordinals, so any quality declared after HIFI also counts.
		if (quality.ordinal() >= RenderQuality.HIFI.ordinal())
		{
			hifiPending = true;
			// notifyAll requires holding the monitor; it wakes the thread early from its timed
			// wait.
			synchronized (updater.pendingState)
			{
				updater.pendingState.notifyAll();				
			}
		}
		if (isNeedsLayout())
		{
			clearNeedsLayout();
			this.activeItems.clear();
			for (TreeNode n : GPSService.getTrackGroup().getChildren())
			{
				if (n instanceof Track)
				{
					Track e = (Track) n;
					if (!e.isVisible())
						continue;
					LocationMarker item = (LocationMarker) itemsByPoint.get(e);
					// An uncached track takes a pooled marker or a new one, then binds it to the
					// track, attaches it and caches it.
					if (item == null)
					{
						if (itemPool.size() > 0)
						{
							item = (LocationMarker) itemPool.remove(itemPool.size() - 1);
						}
						else
						{
							item = new LocationMarker(this);
						}
						item.setLocationSource(e);
						item.onAttach();
						itemsByPoint.put(e, item);
					}
						
					// The lock matches the update thread's snapshot; the contains check keeps a
					// marker from being listed twice.
					synchronized (activeItems)
					{
						if (!activeItems.contains(item))
							activeItems.add(item);
					}
				}					
			}
			updateMatrices();
		}

		final float[] tmpScaleMatrix = new float[16];
		final float[] modelMatrix = new float[16];
		for (int i=0; i < activeItems.size(); ++i)
		{
			LocationMarker item = (LocationMarker) activeItems.get(i);
			MapState st = item.getProvider().getCurrent();
			double currentZoom = st.getScale();
			lastCenter.setLatLng(st.getBounds().getCenterLatitude(), st.getBounds().getCenterLongitude());
			// The offset between the viewport centre and the marker's rendered centre, in pixels
			// at the marker's scale and negated; e.g. 1000 versus 1010 gives dx 10.
			float dx = (float)((centerPoint.getPixelX(currentZoom) - lastCenter.getPixelX(currentZoom)) * -1);
			float dy = (float)((centerPoint.getPixelY(currentZoom) - lastCenter.getPixelY(currentZoom)) * -1);
			
			// translate returns true when the shift needs the geometry rebuilt.
			if (st.translate(dx, dy))
			{
				item.rebuildVertices();
			}

			
			MapController con = MapController.getInstance();
			// e.g. a viewport zoom of 15 over a marker built at 14 gives 2, doubling its drawn
			// size.
			double pixelsPerUnit = Math.pow(2.0, this.zoomLevel - currentZoom);
			Matrix.setRotateM(modelMatrix, 0, this.rotation, 0, 0, 1);
			Matrix.multiplyMM(tmpScaleMatrix, 0, parentMatrix, 0, modelMatrix, 0);
			// Read in reverse: y is divided by the aspect, rotated by the bearing, then multiplied
			// back, so the rotation works on equal x and y units.
			Matrix.scaleM(tmpScaleMatrix, 0, (float) (1.0 * pixelsPerUnit), (float) (1.0 * pixelsPerUnit * aspectRatio), 0);
			Matrix.rotateM(tmpScaleMatrix, 0, con.getBearing(), 0, 0, 1);
			Matrix.scaleM(tmpScaleMatrix, 0, 1, 1.0f / aspectRatio, 0);
			item.draw(tmpScaleMatrix, quality);
		}
		
	}

	@Override
	public void onMatrixChanged(float[] newBaseMatrix)
	{
		System.arraycopy(newBaseMatrix, 0, baseMatrix, 0, 16);
		updateMatrices();
	}

	private void updateMatrices()
	{
		
		System.arraycopy(baseMatrix, 0, mvpMatrix, 0, 16);
		
		// Shifts y by (aspectRatio - 1) / 2, e.g. 0.25 for an aspect of 1.5, which centres the
		// content vertically.
		Matrix.translateM(mvpMatrix, 0, 0,
				(aspectRatio - 1.0f) / 2.0f, 0);
		
		for (int i=0; i < activeItems.size(); ++i )
		{
			LocationMarker item = (LocationMarker) activeItems.get(i);
			item.onMatrixChanged(mvpMatrix);

		}
	}

	@Override
	public void onAttach()
	{
		// Emptying the cache makes markers be created again on the next layout.
		this.itemsByPoint.clear();
	}

	@Override
	public void onBoundsChanged(RectF bounds)
	{
		viewBounds.set(bounds);
	}

	@Override
	public boolean onDrag(float x, float y)
	{
		// Drags are never consumed by track markers.
		return false;
	}

	@Override
	public void onNodeChanged()
	{
		requestRedraw();
	}

	@Override
	public void onLayerIndex(int idx)
	{
		int n = activeItems.size();
		for (int i=0; i < n; ++i)
		{
			LocationMarker marker = (LocationMarker) activeItems.get(i);
			marker.onLayerIndex(idx);
		}
	}

	@Override
	public void onHide()
	{
		int n = activeItems.size();
		for (int i=0; i < n; ++i)
		{
			LocationMarker marker = (LocationMarker) activeItems.get(i);
			marker.onHide();
		}
	}

	final GeoPoint lastCenter = new GeoPoint();
	public void setViewSize(int w, int h)
	{
		// Height over width, e.g. 1080 wide and 1920 tall gives 1.7778.
		aspectRatio = (float) h / w;
	}

}
