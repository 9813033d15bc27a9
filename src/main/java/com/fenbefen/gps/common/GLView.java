/*
 * Turns touches on the map's OpenGL surface into map and screen gestures. onTouchEvent queues a
 * copy of each event and requests a render. MapRenderer then calls drainEvents on the GL thread,
 * which feeds events to the two-finger detector and, when no pinch is running, to the
 * single-finger detector, whose callbacks come back here. Scroll deltas are buffered while a move
 * still looks like a fling, so a quick horizontal swipe can switch screens instead of moving the
 * map. Pinches zoom and rotate the MapController viewport around the fingers' focus.
 */
package com.fenbefen.gps.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.gl.SwipeDirection;
import com.fenbefen.gps.ui.GestureListener;
import com.fenbefen.gps.ui.TouchGestureDetector;

import java.util.ArrayList;

public class GLView extends GLSurfaceView implements TwoFingerListener, GestureListener 
{

	public GLView(Context context) 
	{
		super(context);
		initView();
	}
		
	public GLView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}
	
	private void initView() 
	{
		setEGLContextClientVersion(2);
		
		BitmapFactory.decodeResource(getResources(), R.drawable.baggage);
		renderer = new MapRenderer(this);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		gestureHandler = new TouchGestureDetector(getContext(), this);
		scaleTracker = new TwoFingerGestureDetector(getContext(), this);		
	}
	
	MapRenderer renderer;
	/**
	 * Filled on the UI thread and emptied on the GL thread, so every access locks the list itself.
	 */
	ArrayList pendingEvents = new ArrayList();
	TouchGestureDetector gestureHandler;
	TwoFingerGestureDetector scaleTracker;
	
	/**
	 * Times are in milliseconds and distances in view widths: flingSpeed is 0.4 / 200 / 6 ≈
	 * 0.00033 widths per ms and flingMinTime is 100 ms.
	 */
	long flingWindow = 200;
	float swipeDistanceX = 0.4f;
	float swipeDistanceY = 0.4f;
	float flingSpeed = ((swipeDistanceX / flingWindow) / 6);
	float flingMinTime = flingWindow / 2;
	float touchStartX;
	float touchStartY;
	long touchStartTime;
	boolean scrolling = false;
	boolean dragging;
	boolean highQuality;
	boolean tapIgnored;
	float pendingDx;
	float pendingDy;
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// events are queued and processed on the GL thread
		synchronized(pendingEvents)
		{
			pendingEvents.add(MotionEvent.obtain(e));
		}
		renderer.requestRender();
		// A touch during a scroll that began in the left tenth of the view (x < 108 on a
		// 1080-pixel view) reports unhandled and blocks long presses.
		tapIgnored = (scrolling && touchStartX < renderer.viewWidth * 0.1);
		return !tapIgnored;
	}
		
	/**
	 * Pops one event at a time under the lock and handles it outside the lock, so the UI thread
	 * can keep queueing meanwhile.
	 */
	final void drainEvents()
	{
		for(;;)
		{
			MotionEvent event = null;
			synchronized(pendingEvents)
			{
				if(pendingEvents.size() > 0)
					event = (MotionEvent) pendingEvents.remove(0);
			}
			if(event == null)
				break;
			
			scaleTracker.onTouchEvent(event);
			requestRender();
			if(scaleTracker.isInProgress())
			{
				// don't propagate events while scaling
				scrolling = false;
				continue;
			}
			gestureHandler.onTouchEvent(event);
			switch(event.getActionMasked())
			{
				case MotionEvent.ACTION_MOVE:
				{
					// Both deltas are in view widths, positive when the finger moved left or up; a
					// start at x 800 now at 500 on a 1000-pixel view gives dx 0.3.
					float dx = (touchStartX - event.getX())/renderer.viewWidth;
					float dy = (touchStartY - event.getY()) / renderer.viewHeight * renderer.aspectRatio;
					long elapsed = event.getEventTime() - touchStartTime;
					
					// a short or fast move keeps the scroll pending
					boolean flinging = dx == 0 || elapsed < flingMinTime || Math.abs(dx / elapsed) > flingSpeed;
					
					// Once a move turns slow, the buffered scroll is flushed in one dispatch and
					// dragging clears, so later onScroll calls dispatch directly; for example dx
					// 0.05 after 300 ms is 0.00017 per ms, under flingSpeed.
					if(flinging != dragging)
					{
						if(!flinging)
						{
							renderer.dispatchScroll(pendingDx, pendingDy * renderer.aspectRatio);
							pendingDx = 0;
							pendingDy = 0;
						}
					}
					dragging = flinging;
					// A swipe is a move of more than 0.4 widths within 200 ms of the down event
					// while still scrolling; a leftward finger move (dx > 0) pans LEFT.
					if(scrolling && Math.abs(dx) > swipeDistanceX && (event.getEventTime() - touchStartTime) < flingWindow)
					{
						scrolling = false;
						// discard the pending scroll and switch screens
						pendingDx = 0;
						pendingDy = 0;
						renderer.pan(dx < 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
					}
					break;
				}
				case MotionEvent.ACTION_UP:
					scrolling = false;
					dragging = false;
				    pendingDx = 0;
				    pendingDy = 0;
					renderer.setMapMode(RenderQuality.HIFI, false);
					break;
			}
		}
	}

	@Override
	public final boolean onDown(MotionEvent event) 
	{
		scrolling = true;
		touchStartX = event.getX();
		touchStartY = event.getY();
		touchStartTime = event.getEventTime();
    	dragging = true;
		return true;
	}

	public final MapRenderer getRenderer() 
	{
		return renderer;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) 
	{
		try
		{
			renderer.dispatchTouch(e);
		}
		catch(Exception ex)
		{
	        FlurryAgent.onError("onSingleTapUp crash", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Pixel distances become view fractions, and y is scaled to width units on dispatch: 50 px on
	 * a 1000x2000 view is 0.025 of the height, sent as 0.05.
	 */
	@Override
	public final boolean onScroll(float distanceX, float distanceY) 
	{
		if(scaleTracker.isInProgress())
			return true;		
		
		float percentX = distanceX / renderer.viewWidth;
		float percentY = distanceY / renderer.viewHeight;		
	    if(dragging)
	    {
	    	pendingDx += percentX;
	    	pendingDy += percentY;
	    }
	    else
	    {
			renderer.dispatchScroll(percentX + pendingDx, (percentY + pendingDy) * renderer.aspectRatio);
			pendingDx = pendingDy = 0;
	    }
		return true;
	}

	/**
	 * Hit points are in view widths: a press at (540, 960) on a 1080x1920 view gives (0.5, 0.89).
	 */
	@Override
	public final void onLongPress(MotionEvent event) 
	{
		if(scaleTracker.isInProgress() || tapIgnored || event.getPointerCount() > 1)
			return;
		
		float hitX = event.getX() / renderer.viewWidth;
		float hitY = event.getY() / renderer.viewHeight * renderer.aspectRatio;
		
		try
		{
			renderer.dispatchLongPress(hitX, hitY);
		}
		catch(Exception ex)
		{
	        FlurryAgent.onError("onLongPress crash", ex.getMessage(), ex);
		}
	}

	@Override
	public final boolean onFling(float velocityX, float velocityY) 
	{
		try
		{
			renderer.dispatchFling(-velocityX / renderer.viewWidth, -velocityY / renderer.viewHeight);
		}
		catch(Exception ex)
		{
	        FlurryAgent.onError("onFling crash", ex.getMessage(), ex);
		}
		return true;
	}
	
	final BoundingBox mapCamera = new BoundingBox();
	final GeoPoint mapProjection = new GeoPoint();
	float rotationOffset;
	float lastFocusX;
	float lastFocusY;
	boolean hasLastFocus;

	@Override
	public final boolean onScale(TwoFingerGestureDetector g)
	{
		MapController mapController = MapController.getInstance();
		
		// inverse of the gesture's scale factor
		double scale = 1.0 / g.getScaleFactor();
		// Changes under 0.3% are ignored. Spreading the fingers to factor 2 gives scale 0.5 and a
		// target zoom one level higher, since zoom - log2(0.5) = zoom + 1.
		if(Math.abs(scale - 1) < 0.003f)
			return false;
		
		// calculate relative focus position within view
		float rawFocusX = g.getFocusX();
		float rawFocusY = g.getFocusY();
		// The focus is given relative to the view centre in view widths, from -0.5 to 0.5 across.
		float relFocusX = (float)((rawFocusX - renderer.viewWidth / 2.0) / renderer.viewWidth);
		float relFocusY = (float)((rawFocusY - renderer.viewHeight / 2.0) / renderer.viewWidth);
		// correct rotation as we're showing a canvas inside a rotating map
		double initialAngle = Math.toRadians(mapController.getBearing());
		// At bearing 0 an offset of (0.25, 0.5) stays as it is; at bearing 90 it becomes (0.5,
		// -0.25).
		float focusDx = (float) (relFocusX * Math.cos(initialAngle) + relFocusY * Math.sin(initialAngle));
		float focusDy = (float) (-relFocusX * Math.sin(initialAngle) + relFocusY * Math.cos(initialAngle));
		
		// reuse persistent objects to avoid object allocation
		BoundingBox castedViewport = mapCamera;
		GeoPoint focusLatLng = mapProjection;
		castedViewport.set(mapController.getViewport());
		focusLatLng.setLatLng(castedViewport.getCenterLatitude(), castedViewport.getCenterLongitude());
		double zoom = castedViewport.getZoomLevel();
		double mapX = focusLatLng.getPixelX(zoom);
		double mapY = focusLatLng.getPixelY(zoom);
		
		float scrollOffsetX = 0;
		float scrollOffsetY = 0;
		// movement of the focus since the last event, rotated into map space
		if(hasLastFocus)
		{
			relFocusX = (float)((rawFocusX - lastFocusX) / renderer.viewWidth);
			relFocusY = (float)((rawFocusY - lastFocusY) / renderer.viewHeight) * renderer.aspectRatio;
			// correct rotation as we're showing a canvas inside a rotating map
			scrollOffsetX = (float) (relFocusX * Math.cos(initialAngle) + relFocusY * Math.sin(initialAngle));
			scrollOffsetY = (float) (-relFocusX * Math.sin(initialAngle) + relFocusY * Math.cos(initialAngle));
		}
		
		// move the focus point to the new zoom level
		focusLatLng.setTile(mapX + focusDx, mapY + focusDy, zoom);
		double targetZoom = zoom - BoundingBox.log2(scale);
		mapX = focusLatLng.getPixelX(targetZoom);
		mapY = focusLatLng.getPixelY(targetZoom);
		// The view is one unit wide at any zoom, so the focus keeps its offset; the finger's move
		// was made at the old zoom.
		mapX -= focusDx + scrollOffsetX / scale;
		mapY -= focusDy + scrollOffsetY / scale;
		focusLatLng.setTile(mapX, mapY, targetZoom);
		castedViewport.setFromCenter(focusLatLng, targetZoom);
		
		lastFocusX = rawFocusX;
		lastFocusY = rawFocusY;
		hasLastFocus = true;
		// The bearing follows the fingers' rotation minus the offset from onScaleBegin, so the map
		// turns from the bearing it had when the pinch started.
		mapController.setViewport(castedViewport, true);
		mapController.setBearing(g.getRotation() - rotationOffset, true);
		return true;
	}

	/**
	 * Clearing hasLastFocus keeps the first onScale from panning, and the offset stops the bearing
	 * from jumping when the pinch begins.
	 */
	@Override
	public final boolean onScaleBegin(TwoFingerGestureDetector g) 
	{
		hasLastFocus = false;
		rotationOffset = g.getRotation() - MapController.getInstance().getBearing();
		return true;
	}
	
	@Override
	public final void onScaleEnd() 
	{
		hasLastFocus = false;
	}


	public final void postRefresh()
	{
		FidgetApplication.postToMainThreadDelayed(refreshTask, 100);
	}

	Runnable refreshTask = new RenderRequest(this);

}
