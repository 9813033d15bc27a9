/*
 * Draws the app as one stack of OpenGL layers on the GL thread and routes gestures to them. The
 * constructor builds the scene: a top overlay holding a swipe group of four screens (map,
 * dashboard, active, files) with their menu buttons. This sits above tile, track, POI, location
 * and compass layers, which are fed by an offline map layer, cached tile loader, caching tile
 * source, tile manager and tile cache. onSurfaceCreated resets GL caches and attaches the layers,
 * onSurfaceChanged sizes them and builds the ortho matrix, and onDrawFrame drains GLView's touch
 * queue and two task queues around drawing. Scroll, fling and long-press go only to the screen
 * currently shown.
 */
package com.fenbefen.gps.common;

import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.CommandNode;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.dashboard.Dashboard;
import com.fenbefen.gps.dashboard.DashboardManager;
import com.fenbefen.gps.dashboard.LayoutManager;
import com.fenbefen.gps.fidget.BearingFidget;
import com.fenbefen.gps.fidget.FileFidget;
import com.fenbefen.gps.fidget.TrackObject;
import com.fenbefen.gps.fidget.WaypointObject;
import com.fenbefen.gps.gl.BitmapTextureLayer;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.FlingGestureLayer;
import com.fenbefen.gps.gl.GlLayer;
import com.fenbefen.gps.gl.GlMapLayer;
import com.fenbefen.gps.gl.LocationOverlay;
import com.fenbefen.gps.gl.MapCommandController;
import com.fenbefen.gps.gl.OverlayGroup;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.SwipeDirection;
import com.fenbefen.gps.gl.SwipeViewGroup;
import com.fenbefen.gps.gl.TileCache;
import com.fenbefen.gps.gl.TileGridLayer;
import com.fenbefen.gps.gl.TrackLayer;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.TransitionListener;
import com.fenbefen.gps.gl.TriangleOverlay;
import com.fenbefen.gps.gl.animation.AnimationScheduler;
import com.fenbefen.gps.render.BitmapPool;
import com.fenbefen.gps.render.ShaderProgramCache;
import com.fenbefen.gps.render.TextureCache;
import com.fenbefen.gps.render.TileManager;
import com.fenbefen.gps.tilecache.BitmapSource;
import com.fenbefen.gps.tilecache.CachedTileLoader;
import com.fenbefen.gps.tilecache.CachingTileSource;
import com.fenbefen.gps.tilecache.MapSource;
import com.fenbefen.gps.tilecache.OfflineMapLayer;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapRenderer implements GLSurfaceView.Renderer 
{
	/**
	 * Set at the end of onSurfaceCreated, so it is null until a surface exists.
	 */
	static MapRenderer instance;
	/**
	 * Pixel size from onSurfaceChanged. aspectRatio is height over width, about 1.78 for
	 * 1080x1920, and turns fractions of the height into view-width units.
	 */
	int viewWidth;
	int viewHeight;
	float aspectRatio;
	long lastFrameTime;
	int frameCounter;
	private final float[] mvpMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] rotationMatrix = new float[16];
	private final float[] orthoMatrix = new float[16];

	final AnimationScheduler animator = new AnimationScheduler(this);
	/**
	 * Both queues run on the GL thread: renderTasks before the frame's layout and drawing,
	 * mainThreadTasks after drawing. Each is locked on itself because other threads add to it.
	 */
	ArrayList renderTasks = new ArrayList();
	ArrayList mainThreadTasks = new ArrayList();
	
	// for updating buttons
	CommandNode[] menuItems = new CommandNode[Command.values().length];
	final RectF viewRect = new RectF();

	
	/**
	 * The GLView's context must be a MainActivity, or the cast fails. Screens and the tile chain
	 * are built before the dashboard manager and layouts, and the swipe group gets its screens in
	 * the order map, dashboard, active, files.
	 */
	public MapRenderer(GLView glView) 
	{
		GPSService.getFileRegistry().scanStorage();
		GPSService.getTrackGroup().markChanged();

		// Initialize the scene graph including all layers
		appContext = new TileLoader(this, (MainActivity)glView.getContext());

		OverlayGroup topLayer = new OverlayGroup(appContext);
		stateMachine = new SwipeViewGroup(topLayer);
		
		// Initialize different screens within top level animator
		activeLayer = new OverlayGroup(stateMachine);
		filesLayer = new OverlayGroup(stateMachine);
		dashboardLayer = new OverlayGroup(stateMachine);
		
		activeScreen = new ScrollableListLayer("Active", activeLayer, true, BearingFidget.RENDERER);
		activeLayer.setInnerLayer(activeScreen);
		activeScreen.setRootObject(GPSService.getTrackGroup());
		activeScreen.resetRowSpacing();
		
		filesScreen = new ScrollableListLayer("Files", filesLayer, false, FileFidget.RENDERER);
		filesLayer.setInnerLayer(filesScreen);
		filesScreen.setRootObject(GPSService.getFileRegistry());
		
		// Initialize map data sources
		offlineMapLayer = new OfflineMapLayer();
		
		cachedTileLoader = new CachedTileLoader(appContext);
		tileSource = new CachingTileSource(offlineMapLayer, cachedTileLoader);
		tileManager = new TileManager(tileSource);
		tileCache = new TileCache(tileManager);
				
		// Set up "map" screen
		view = glView;
		mapLayer = new FlingGestureLayer(stateMachine);
		
		locationOverlay = new LocationOverlay(appContext, WaypointObject.RENDERER);
		locationOverlay.setTarget(GPSService.getTrackGroup());
		poiLayer = new GlMapLayer(appContext, TrackObject.RENDERER, offlineMapLayer.getLabelStore(), tileSource);
				
		// Set up top-level menu bar
		topLayer.addLayer(addMenuItem(topLayer, Command.SETTINGS, "Menu"));
		topLayer.addLayer(addMenuItem(topLayer, Command.RECORD_TRACK, "Record Track"));
		topLayer.addLayer(addMenuItem(topLayer, Command.ADD_WAYPOINT, "Add\nWayPoint"));
		topLayer.addLayer(addMenuItem(topLayer, Command.GPS_OFF, "Turn GPS Off"));

		// Configure active screen menu bar
		activeLayer.addLayer(addMenuItem(activeLayer, Command.EXPORT, "Export"));
		activeLayer.addLayer(addMenuItem(activeLayer, Command.SHARE, "Share"));
		activeLayer.addLayer(addMenuItem(activeLayer, Command.SELECT_ALL_ACTIVE, "Select All"));
		activeLayer.addLayer(addMenuItem(activeLayer, Command.CLOSE, "Close"));

		// Configure files screen menu bar
		filesLayer.addLayer(addMenuItem(filesLayer, Command.SORT, "Sort"));
		filesLayer.addLayer(addMenuItem(filesLayer, Command.SELECT_ALL_FILES, "Select All"));
		filesLayer.addLayer(addMenuItem(filesLayer, Command.DELETE, "Delete"));

		// Configure menu bar on the map
		mapLayer.addLayer(addMenuItem(mapLayer, Command.ZOOM_OUT, "Zoom\nOut"));
		mapLayer.addLayer(addMenuItem(mapLayer, Command.ZOOM_IN, "Zoom\nIn"));
		mapLayer.addLayer(addMenuItem(mapLayer, Command.MAP_TYPE, "Map Type"));
		mapLayer.addLayer(addMenuItem(mapLayer, Command.MAP_MODE, "Map Mode"));

		// Initialize dashboard on screen
		dashboardManager = new DashboardManager(topLayer, dashboardLayer, mapLayer, new MessageForwarder(this));		
		
		// Commands for the dashboard screen
		dashboardLayer.addLayer(addMenuItem(dashboardLayer, Command.LESS, "Show Less Data"));
		dashboardLayer.addLayer(addMenuItem(dashboardLayer, Command.MORE, "Show More Data"));
		
		// Parse and apply configuration
		LayoutManager.clearLayouts();
		MainActivity activity = appContext.getActivity();
		Resources resources = activity.getResources();
		JSONObject config = DashboardManager.loadUiJson(resources);
		// Without a configuration, no dashboard layouts or tile servers are registered here;
		// without a dashboards array, only the tile servers are loaded.
		if (config != null) {
			// Configure layouts with <dashboards/> configuration
			JSONArray dashBoards = config.optJSONArray("dashboards");
			if (dashBoards != null) {
				for (int x = 0; x < dashBoards.length(); x++) {
					JSONObject dash = dashBoards.optJSONObject(x);
					LayoutManager.registerLayout(new Dashboard(dash, null));
				}
			}
			
			// Also configures tile servers
			MapSource.loadFromJson(config.optJSONArray("tile_servers"));			
		}

		dashboardManager.scanStorageFiles();
		// Selects the layout named in preferences; onDrawFrame applies the layout again on every
		// frame.
		LayoutManager.selectLayout(FidgetApplication.getPrefsManager().getString(PrefKey.DashBoardName));
		LayoutManager.applyLayout(dashboardManager);			
				
		// Register screens with the swipe group
		stateMachine.addView((GlLayer) mapLayer);
		stateMachine.addView((GlLayer) dashboardLayer);
		stateMachine.addView((GlLayer) activeLayer);
		stateMachine.addView((GlLayer) filesLayer);

		// maps in the back of UI
		overlay = new TileGridLayer(appContext, tileCache);
		appContext.layers.add(overlay);
		appContext.layers.add(trackLayer = new TrackLayer(appContext, GPSService.getTrackGroup()));
		appContext.layers.add(poiLayer);
		appContext.layers.add(locationOverlay);

		compassLayer = new TriangleOverlay(appContext);
		appContext.layers.add(compassLayer);
		
		topLayer.setInnerLayer(stateMachine);
		appContext.layers.add(topLayer);

		tileSource.addListener(overlay);
		layerListener = new LayerStateListener(this);

		appContext.setPrimaryLayer(topLayer);
		appContext.setSecondaryLayer(activeLayer);
		appContext.setTertiaryLayer(filesLayer);
		
		stateMachine.addTransitionListener(layerListener);
		stateMachine.addTransitionListener((TransitionListener)mapLayer);
	}

	
	/**
	 * Registers a CommandNode for the command in menuItems so selectButton can find it, and sets a
	 * fresh BitmapTextureLayer button as current in the node's scene. Adding a command twice
	 * replaces its earlier node.
	 */
	private TexturedQuad addMenuItem(ComponentBase parent, Command command,
			String label) 
	{
		TexturedQuad button = new BitmapTextureLayer(parent, 3);
		CommandNode current = new CommandNode(command, label);
		menuItems[command.ordinal()] = current;
		Scene scene = current.getOrCreateRenderable(parent, MapCommandController.factory);
		button.markDirty();
		scene.setCurrent(button);
		return button;
	}
	TransitionListener layerListener;

	/**
	 * Redraws the command's button by invalidating its renderables; commands without a button are
	 * ignored.
	 */
	public final void selectButton(Command command) 
	{
		CommandNode node = menuItems[command.ordinal()];
		if(node != null)
			node.invalidateRenderables();
	}
	
	
	public final DashboardManager getDashboardManager() 
	{
		return dashboardManager;
	}	
	
	public final TileGridLayer getOverlay() 
	{
		return overlay;
	} 

	public final TrackLayer getTrackLayer()
	{
		return trackLayer;
	}
	
	/**
	 * Runs for each new GL context, when objects from an earlier context are gone, so shader,
	 * texture, tile and bitmap caches are cleared before the layers re-attach. The blend function
	 * suits premultiplied alpha.
	 */
	@Override
	public final void onSurfaceCreated(GL10 unused, EGLConfig config) 
	{
		appContext.getActivity().getWaypointsView().update(offlineMapLayer.getLabelStore());

		// Set the background frame color  
		lastFrameTime = 0;
		GLES20.glClearColor(0.8f, 0.8f, 0.8f, 1.0f);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		
		ShaderProgramCache.clearAll();
		TextureCache.clear();
		tileCache.clear();
		tileManager.clear();
		BitmapPool.reset();
		
		for(Object obj : appContext.layers)
		{
			GlLayer current = (GlLayer) obj;
			current.onAttach();
			current.setAnimationScheduler(animator);
		}
		
		// The active list gets the middle 80% of the width and the full height.
		activeScreen.onBoundsChanged(new RectF(0.1f, 0, .9f, 1f));
		
		instance = this;
	}
	
	/**
	 * Gives every layer the view rectangle in normalized units, one unit wide and height/width
	 * tall, e.g. 0..1 by 0..1.78 for 1080x1920.
	 */
	@Override
	public final void onSurfaceChanged(GL10 unused, int width, int height) 
	{
		viewWidth = width;		
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
		
		float ratio = (float) height / width;
		aspectRatio = ratio;
		appContext.setZoom(ratio);
		
		overlay.setSize(width, height);
		trackLayer.setViewSize(width, height);
		poiLayer.setViewSize(width, height);
		locationOverlay.setViewSize(width, height);
		if(compassLayer != null)
			compassLayer.setSize(width, height);		

		viewRect.set(0, 0, 1, ratio);
		
		for(Object obj : appContext.layers)
		{
			GlLayer current = (GlLayer) obj;
			current.onBoundsChanged(viewRect);
		}

		// set the ortho matrix to the identity and flip both axes vs. OpenGL
		Matrix.setIdentityM(orthoMatrix, 0);
		Matrix.scaleM(orthoMatrix, 0, -1, -1, 1);
		// map 0-1 (normalized) to OpenGL coordinate space
		Matrix.translateM(orthoMatrix, 0, -1, -ratio, 0);
		// Together these steps turn a normalized point (x, y) into (1 - 2x, ratio - 2y): (0, 0)
		// goes to (1, ratio) and (1, ratio) to (-1, -ratio).
		Matrix.scaleM(orthoMatrix, 0, 2, 2, 1);
		
		float[] orthoMatrix = this.orthoMatrix;
		for(Object obj : appContext.layers)
		{
			GlLayer current = (GlLayer) obj;
			current.onMatrixChanged(orthoMatrix);
		}
		
		// The near plane at 3 matches the camera distance set each frame (eye at z -3 looking at
		// the origin), so the frustum spans x -1..1 and y -ratio..ratio there.
		Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 3, 7);
	}
      
    /**
     * Order per frame: queued touches, renderTasks, layout and dashboard refresh, animation tick,
     * layers bottom to top, then mainThreadTasks. An exception goes to Flurry and skips the rest
     * of the frame.
     */
    @Override
    public final void onDrawFrame(GL10 unused) 
	{
		try
		{
			view.drainEvents();
			// Each task is removed under the lock and run outside it, so any tasks it queues run
			// in this same loop.
			for(;;)
			{
				Runnable back = null;
				synchronized(renderTasks)
				{
					if(renderTasks.size() > 0)
						back = (Runnable) renderTasks.remove(0);					
				}
				if(back == null)
					break;
				else
					back.run();
			}
			
			// apply the current layout on the GL thread before drawing
			long currentTime = System.currentTimeMillis();
			LayoutManager.applyLayout(dashboardManager);
			dashboardManager.refresh();
			
			RenderQuality priority = appContext.takePriority();
			// The first frame after surface creation ticks by 0 because lastFrameTime was reset;
			// later frames pass the gap, about 16 ms at 60 frames per second.
			int lastMillis = (lastFrameTime == 0) ? 0 : (int)(currentTime - lastFrameTime);
			lastFrameTime = currentTime;
			animator.tick(lastMillis);
				
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Set the camera position (View matrix)
			Matrix.setLookAtM(viewMatrix, 0, 0, 0, -3, 0, 0, 0f, 0f, 1.0f, 0.0f);
			// Calculate the projection and view transformation
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
			
			// Draw layers
			int count = appContext.layers.size();
			for(int x = 0; x < count; ++x)
			{
				GlLayer current = (GlLayer) appContext.layers.get(x);
				Matrix.setRotateM(rotationMatrix, 0, 0, 0, -0, -1.0f);
				Matrix.multiplyMM(mvpMatrix, 0, mvpMatrix, 0, rotationMatrix, 0);
				// The frame's render priority is taken once and shared by every layer's draw.
				current.onLayerIndex(x);
				current.draw(mvpMatrix, priority);
				current.onHide();
			}
			frameCounter++;
			
			// In dirty-only mode the next frame comes only on request, so active animations keep
			// the loop running.
			if(animator.hasActive())
				view.requestRender();
			
			// keep rendering while change notices are pending
			int notified = TreeNode.notifyPendingChanges();
			if(notified > 0)
				view.requestRender();

			for(;;)
			{
				Runnable back = null;
				synchronized(mainThreadTasks)
				{
					if(mainThreadTasks.size() > 0)
						back = (Runnable) mainThreadTasks.remove(0);					
				}
				if(back == null)
					break;
				else
					back.run();
			}		

			appContext.finishBusy();
			compassLayer.hide(); 
		}
		catch(Exception ex)
		{
	        FlurryAgent.onError("main_loop_error", ex.getMessage(), ex);
		}
    }
	
	/**
	 * Offers the tap in view-width units to every layer from the top of the list down through
	 * onDrag; no layer can stop it from reaching the others.
	 */
	public final void dispatchTouch(MotionEvent event)
	{
		float hitX = event.getX() / viewWidth;		float hitY = event.getY() / viewHeight * aspectRatio;
		for(int x = appContext.layers.size() - 1; x >= 0; --x)
		{
			GlLayer layer = (GlLayer) appContext.layers.get(x);
			layer.onDrag(hitX, hitY);
		}
	}

	public final void pan(SwipeDirection direction) 
	{
		stateMachine.swipe(direction);
	}
	
	public final void dispatchScroll(float distanceX, float distanceY)
	{
		// Only the current screen receives gestures. They are dropped if it is not a
		// CoordinateListener.
		GlLayer top = stateMachine.getCurrentView();
		if(top instanceof CoordinateListener)
			((CoordinateListener)top).onScroll(distanceX, distanceY);
	}

	/**
	 * Routed like dispatchScroll: only to the current screen, and only if it is a
	 * CoordinateListener.
	 */
	public final void dispatchFling(float dx, float dy) 
	{
		GlLayer top = stateMachine.getCurrentView();
		if(top instanceof CoordinateListener)
			((CoordinateListener)top).onFling(dx, dy);
	}
	
	public final void dispatchLongPress(float hitX, float hitY) 
	{
		GlLayer top = stateMachine.getCurrentView();
		if(top instanceof CoordinateListener)
			((CoordinateListener)top).onLongPress(hitX, hitY);
	}
	
	public final int getViewHeight() 
	{
		return viewHeight;
	}
	
	public final TileManager getTileManager()
	{
		return tileManager;
	}
	
	public final void requestRender() 
	{
		view.requestRender();
	}
	
	/**
	 * Unlike requestRender, this goes through GLView's refresh task, posted to the main thread 100
	 * ms later.
	 */
	public final void refreshView()
	{
		view.postRefresh();
	}
    
    public final OfflineMapLayer getOfflineMapLayer() 
	{
		return offlineMapLayer;
	}
    
	public final void setMapMode(RenderQuality mode, boolean request)
	{
		appContext.requestRender(mode, request);
	}
    
	public final TileLoader getAppContext()
	{
		return appContext;
	}
	
	public final ScrollableListLayer getActiveScreen()
	{
		return activeScreen;
	}
	
	public final ScrollableListLayer getFilesScreen()
	{
		return filesScreen;
	}
	
	public final TileCache getTileCache()
	{
		return tileCache;
	}
	
	public final LocationOverlay getLocationOverlay()
	{
		return locationOverlay;
	}
	
	public final SwipeViewGroup getStateMachine()
	{
		return stateMachine;
	}
	
	/** Runs the task on the rendering thread before the next frame's layers are drawn. */
	public final void runOnGLThread(Runnable task)
	{
		synchronized(renderTasks)
		{
			renderTasks.add(task);
		}
		view.requestRender();
	}

	/**
	 * Queues a task for the GL thread to run after a frame's layers are drawn, and requests that
	 * frame.
	 */
	public final void postRenderTask(Runnable task) 
	{
		synchronized(mainThreadTasks)
		{
			mainThreadTasks.add(task);
		}
		view.requestRender();
	}
	
	/**
	 * Any layer other than the active, files or map layer is named dashboard.
	 */
	final String layerName(GlLayer sub)
	{
		String label;
		if(sub == activeLayer)
			label = "active";
		else if(sub == filesLayer)
			label = "files";
		else if(sub == mapLayer)
			label = "map";
		else
			label = "dashboard";
		return label;
	}
	
	CachedTileLoader cachedTileLoader;
	TileManager tileManager;
	TrackLayer trackLayer;
	BitmapSource tileSource;

	/**
	 * appContext holds the MainActivity and the ordered list of layers drawn each frame; the back
	 * layers are constructed with it as parent.
	 */
	TileLoader appContext;
	SwipeViewGroup stateMachine;
	OverlayGroup activeLayer;
	OverlayGroup filesLayer;
	OverlayGroup dashboardLayer;
	ScrollableListLayer activeScreen;
	ScrollableListLayer filesScreen;
	GLView view;

	OfflineMapLayer offlineMapLayer;
	TileGridLayer overlay;
	TriangleOverlay compassLayer;
	GlMapLayer poiLayer;
	LocationOverlay locationOverlay;
	
	DashboardManager dashboardManager;
	FlingGestureLayer mapLayer;
	TileCache tileCache;
}
