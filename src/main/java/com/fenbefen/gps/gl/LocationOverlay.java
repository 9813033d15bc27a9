/*
 * Draws a marker for each visible waypoint in the GPS track group, plus a "Me" marker at the last
 * known GPS location. Location, viewport and node-change callbacks only request a redraw. draw
 * rebuilds only when the layout flag is set. The rebuild projects each point into viewport
 * coordinates and maps it through screenMatrix, which rotates by the map bearing. It then clamps
 * off-screen points to the view edge, takes or creates one BitmapTextureLayer per waypoint from
 * itemsByPoint, and pushes the stored base matrix to every visible layer. Taps go through
 * onLayerTap, which asks the first overlay renderer that accepts the item to fill the layer.
 * onAttach registers again with MapController and GPSService and empties the layer cache.
 */
package com.fenbefen.gps.gl;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.CoordinateListener;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.ViewportListener;
import com.fenbefen.gps.fidget.ItemThumbnail;
import com.fenbefen.gps.fidget.WaypointObject;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocationOverlay extends ComponentBase implements LocationListener, Listener, CoordinateListener , ViewportListener, LayerTapListener
{
	/**
	 * Height divided by width, set by setViewSize; in rebuildItems it is the lower edge of the
	 * visible y range (0 to aspectRatio).
	 */
	float aspectRatio;
	
	/**
	 * A copy of baseMatrix; every visible item receives this same array.
	 */
	final float[] mvpMatrix = new float[16];
	final float[] scratchMatrix = new float[16];

	/**
	 * The last matrix received by onMatrixChanged, kept so that applyMatrices can hand it to
	 * layers created later by a rebuild.
	 */
	final float[] baseMatrix = new float[16];
	/**
	 * Maps each waypoint TreeNode to its BitmapTextureLayer, so a waypoint keeps one layer across
	 * rebuilds; onAttach clears it.
	 */
	HashMap itemsByPoint;
	/**
	 * Renderers asked in order by onLayerTap; the constructor adds one ItemThumbnail.
	 */
	ArrayList overlays;
	ArrayList visibleItems, itemPool;
	final RectF viewBounds = new RectF();

	/**
	 * Maps viewport points into screen units, where x runs 0..1 and y runs 0..aspectRatio.
	 */
	final Matrix screenMatrix;// apply in screen coord's

	/**
	 * Waypoint for the user's own position; the constructor makes it MapController's current
	 * waypoint, and each rebuild refreshes it from the last fix.
	 */
	Waypoint meMarker;
	StateFactory mapView;
	
	
	private static final RectF scratchRect = new RectF();
	
	public LocationOverlay(GlLayer parent, StateFactory view)
	{
		super(parent, view);
		this.overlays = new ArrayList();
		overlays.add(new ItemThumbnail());
		this.itemsByPoint = new HashMap();
		this.visibleItems = new ArrayList();
		this.itemPool = new ArrayList();
		this.screenMatrix = new Matrix();
		this.meMarker = new Waypoint(null, null, "Me", null, "me");
		this.mapView = view;
		MapController con = MapController.getInstance();
		con.setCurrentWaypoint(meMarker, true);
	}
	@Override
	public void draw(float[] parentMatrix, RenderQuality quality)
	{
		// The flag is cleared before rebuilding, so a flag set again during the rebuild still
		// triggers another rebuild on the next draw.
		if (isNeedsLayout())
		{
			clearNeedsLayout();
			rebuildItems();
			applyMatrices();
		}
		
		for (int i=0; i < visibleItems.size(); ++i)
		{
			final TexturedQuad item = (TexturedQuad) visibleItems.get(i);
			item.draw(parentMatrix, quality);
		}		
		
	}
	@Override
	public synchronized void onMatrixChanged(float[] newBaseMatrix)
	{
		// The values are copied because the caller's array may change later, while a rebuild needs
		// this matrix again through applyMatrices.
		System.arraycopy(newBaseMatrix, 0, baseMatrix, 0, 16);

		applyMatrices();	
	}

	private void applyMatrices()
	{
		
		System.arraycopy(baseMatrix, 0, mvpMatrix, 0, 16);
		
		for (int i=0; i < visibleItems.size(); ++i )
		{
			TexturedQuad item = (TexturedQuad) visibleItems.get(i);
			item.onMatrixChanged(mvpMatrix);

		}
	}
	TreeNode target;
	public void setTarget(TreeNode target)
	{
		// Moves the listener registration from the old node to the new one; target must not be
		// null, because addListener is called on it.
		if (this.target != null)
			this.target.removeListener(this);
		this.target = target;
		target.addListener(this);
		
	}

	@Override
	public boolean onItemTap(TreeNode item)
	{
		// Only nodes that already have a layer can handle a tap; any other node returns false.
		BitmapTextureLayer layer = (BitmapTextureLayer) itemsByPoint.get(item);
		if (layer == null)
			return false;
		
		return onLayerTap(layer);
	}
	
	
	@Override
	public boolean onLayerTap(BitmapTextureLayer layer)
	{
		BitmapOverlayRenderer r = null;
		
		for (int i=0; i < overlays.size(); ++i)
		{
			r = (BitmapOverlayRenderer) overlays.get(i);
			// The first renderer whose acceptsItem matches the owner's command wins; r is reset on
			// each miss, so it stays null after the loop when none matched.
			if (r.acceptsItem(layer.getOwner().getCommand()))
				break;
			r = null;
		}
		
		if (r == null)
			return false;
		
		
		// Asks the root for a 128 by 128 tile that the chosen renderer draws into this layer, and
		// reports the request's result as the tap result.
		return this.getRoot().requestTile(128, 128, r, layer);
	}

	public void setViewSize(int w, int h)
	{
		// Example: a 1080-wide, 1920-tall view gives 1.7778; w of 0 gives Infinity, or NaN when h
		// is also 0.
		aspectRatio = (float) h / w;
	}
	@Override
	public void onAttach()
	{
		// Each new surface attaches again, so the earlier registrations are dropped first.
		MapController.getInstance().removeListener(this);
		MapController.getInstance().addListener(this);
		// The registration on the previous service is dropped first; if getInstance returns null,
		// no location updates arrive until the next attach.
		if (gps != null)
			gps.removeLocationListener(this);
		gps = GPSService.getInstance();
		if (gps != null)
		{
			gps.addLocationListener(this);
		}
		// Emptying the cache makes every waypoint get a fresh layer on the next rebuild.
		this.itemsByPoint.clear();

	}

	GPSService gps;

	
	private BitmapTextureLayer getItemFor(TreeNode line)
	{
		// A new layer is bound to the node's renderable, marked pendingUpdate (onDrag only
		// considers such items), cached and attached.
		BitmapTextureLayer layer = (BitmapTextureLayer) this.itemsByPoint.get(line);
		if (layer == null)
		{
			if (this.itemPool.size() > 0)
			{
				((TexturedQuad) this.itemPool.remove(itemPool.size() - 1)).setLayout(scratchRect, VerticalAlign.CENTER, HorizontalAlign.CENTER);
			}
			layer = new BitmapTextureLayer(this, 1);
			line.getRenderable((ComponentBase) this).setCurrent(layer);
			layer.setAnimationScheduler(getAnimationScheduler());

			
			layer.pendingUpdate = true;
			layer.parent = this;
			layer.getOwner().pick(layer);
			this.itemsByPoint.put(line, layer);
			layer.onAttach();
				
			// A new layer requests its image at once through the same path a tap uses.
			onLayerTap(layer);
			
		}
		return layer;
	}


	private synchronized void rebuildItems()
	{
		
		
		// 2 to the power 0 is 1, so the scale steps below leave sizes unchanged.
		double pixelsPerUnit = Math.pow(2, 0);

		
		float[] unmodified = new float[16];
		
		screenMatrix.reset();
		// Moves the centre (0.5, 0.5) to the origin, rotates and scales there, then moves it back
		// with y shifted by (aspectRatio - 1) / 2; for an aspect of 1.5 the centre lands at y
		// 0.75, the middle of 0..1.5.
		screenMatrix.postTranslate(-0.5f, -0.5f);
		screenMatrix.postRotate(MapController.getInstance().getBearing());
		screenMatrix.postScale((float) pixelsPerUnit, (float) pixelsPerUnit);

		screenMatrix.postTranslate(0.5f, 0.5f + (aspectRatio - 1.0f) / 2.0f);
		android.opengl.Matrix.setIdentityM(unmodified, 0);
		android.opengl.Matrix.translateM(unmodified, 0, -0.5f, -0.5f, 0);
		android.opengl.Matrix.scaleM(unmodified, 0, (float) (1.0 * pixelsPerUnit), (float) (1.0 * pixelsPerUnit), 1);

		ArrayList points = new ArrayList();
		// Visible waypoints are collected from the whole track group tree; the Me marker is
		// appended last when a fix exists.
		collectPoints(points, GPSService.getTrackGroup());
		
		Location l = GPSService.getLastLocation();
		if (l != null)
		{
			meMarker.markRead();
			meMarker.setLocation(l);
			// A heading counts only when the speed is above 0.1 and the bearing is non-zero; the
			// icon then changes, and the heading plus the map bearing is stored in the radius.
			boolean hasBearing = l.getSpeed() > 0.1 && l.getBearing() != 0.0f; 

			meMarker.setFilePath(hasBearing ? "me_bearing" : "me");
			if (hasBearing)
			{
				meMarker.setRadius(l.getBearing() + MapController.getInstance().getBearing());
			}
			else
			{
				// The loop below rolls a read marker by its radius only while its alarm is armed,
				// and otherwise sets the roll to 0.
				meMarker.disarmAlarm();
			}
			points.add(meMarker);

			
		}
		
		// x and y are interleaved per point, so point i sits at indexes 2i and 2i+1.
		float[] floatPts = new float[points.size() * 2];
		GeoPoint[] nodePoints = new GeoPoint[floatPts.length / 2];
		for (int i=0; i < nodePoints.length; ++i)
		{
			Waypoint point = (Waypoint) points.get(i);
			nodePoints[i] = new GeoPoint(point.getLocation());
		}
		MapController.getInstance().toViewportPoints(floatPts, nodePoints);
		screenMatrix.mapPoints(floatPts);
		visibleItems.clear();
		
		for (int i=0; i < nodePoints.length;++i)
		{
			Waypoint point = (Waypoint) points.get(i);
			// Half-size of the marker rect: a read waypoint spans 0.3 across, an unread one 0.1.
			float diameter = point.isRead() ? 0.15f : 0.05f;
			float xPos = floatPts[i * 2];
			float yPos = floatPts[i * 2 + 1];
			
			// clamp markers outside the view to its edge
			float xOff = 0;
			float yOff = 0;
			// Example: xPos 1.2 gives xOff 0.2, which pulls the marker back to x 1.0 and marks it
			// out of range.
			if (xPos < 0.0f)
				xOff = xPos;
			else if (xPos > 1.0f)
			{
				xOff = xPos - 1.0f;
			}
			if (yPos < 0.0f)
				yOff = yPos;
			else if (yPos > aspectRatio)
			{
				yOff = yPos - aspectRatio;
			}
			
			boolean inRange = true;
			if (xOff != 0 || yOff != 0)
			{
				xPos = xPos - xOff;
				yPos = yPos - yOff;
				inRange = false;			
			}
			hitRect.set(xPos - diameter, yPos - diameter, xPos + diameter, yPos + diameter);

			RectF bounds = new RectF();
			BitmapTextureLayer layer = getItemFor(point);
			bounds.set(hitRect);
			// The layer gets its own RectF for each point, filled from the shared hitRect.
			layer.onBoundsChanged(bounds);
			visibleItems.add(layer);
			WaypointObject owner = (WaypointObject) layer.getOwner();
			// The in-range flag lets the waypoint object know that the marker is pinned to the
			// view edge.
			owner.setInRange(inRange);
			if (point.isRead())
			{
				if (point.isAlarmArmed())
				{
					layer.setRoll(point.getRadius());
				}
				else
				{
					layer.setRoll(0.0f);
				}
				
			}
			
		}
		hitRect.set(viewBounds);
		applyMatrices();
	}

	final RectF hitRect = new RectF();
	/**
	 * Walks the tree depth-first, adding a visible Waypoint before its children; getChildren must
	 * return a non-null array for every node visited.
	 */
	public void collectPoints(final ArrayList points, TreeNode node)
	{
		if (node instanceof Waypoint)
		{
			Waypoint waypoint = (Waypoint) node;
			if (waypoint.isVisible())
			{
				points.add(waypoint);
			}
		}
		
		TreeNode[] children = node.getChildren();
		for (TreeNode child : children)
		{
			collectPoints(points, child);
		}
	}

	@Override
	public void onBoundsChanged(RectF bounds)
	{
		viewBounds.set(bounds);
		this.requestRedraw();
	}

	@Override
	public boolean onDrag(float x, float y)
	{
		// Only items with pendingUpdate and non-null last bounds are tried; the point is converted
		// to item-local 0..1, e.g. left 0.4, width 0.2 and x 0.45 give 0.25.
		boolean found = false;
		for (int q=0; q < visibleItems.size(); ++q)
		{
			TexturedQuad item = (TexturedQuad) visibleItems.get(q);
			if (!item.pendingUpdate)
				continue;
			RectF bounds = item.getLastBounds();
			if (bounds == null)
				continue;
			if (!bounds.contains(x, y))
			{
				continue;
			}
			
			found = item.onDrag((x - bounds.left) / bounds.width(), (y - bounds.top) / bounds.height());
			if (found)
			{
				 // The first item that handles the drag ends the search.
				 break;
			}
		}
		
		return found;
	}
	@Override
	public void onNodeChanged()
	{
		requestRedraw();
	}

	@Override
	public void onScroll(float x, float y)
	{
	}

	@Override
	public void onFling(float x, float y)
	{
	}

	@Override
	public void onLongPress(float x, float y)
	{
	}
	@Override
	public synchronized void onLayerIndex(int layerIndex)
	{
		// Layer index and hide events are forwarded to the current visible items only.
		int n = visibleItems.size();
		for (int i=0; i < n; ++i)
		{
			TexturedQuad item = (TexturedQuad) visibleItems.get(i);
			item.onLayerIndex(layerIndex);
		}
	}
	@Override
	public synchronized void onHide()
	{
		int n = visibleItems.size();
		for (int i=0; i < n; ++i)
		{
			TexturedQuad item = (TexturedQuad) visibleItems.get(i);
			item.onHide();
		}
	}
	@Override
	public void onViewportChanged(BoundingBox to)
	{
		this.requestRedraw();
	}
	@Override
	public void onRefresh()
	{
	}
	@Override
	public void onLocationChanged(Location location)
	{
		requestRedraw();
		// Besides requesting a layout, a render is asked for at once so that the Me marker follows
		// the new fix.
		this.getRoot().requestRender(RenderQuality.GENERIC, true);
	}
	@Override
	public void onProviderDisabled(String provider)
	{
	}
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

}
