/*
 * Sets up process-wide shared state when the application is created and exposes it through static
 * accessors. `onCreate` decodes the shared bitmaps, extracts the assets and prepares map graphics.
 * It then sets the developer flag and starts the main-thread handler, preferences, network
 * monitor, cache scanner, geoid model and import worker, and queues the saved tracks for import
 * again. The map accessors walk from the registered activity to its GL view and then to its
 * renderer, and they return null when any link is missing. `execute` sends tasks to one of two
 * thread pools whose queues are ordered by priority.
 */
package com.fenbefen.gps;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.GeoidModel;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.common.GLView;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.NetworkMonitor;
import com.fenbefen.gps.common.Preferences;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.LocationOverlay;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.tilecache.AssetExtractor;
import com.fenbefen.gps.tilecache.CacheScanner;
import com.fenbefen.gps.util.DefaultContent;
import com.fenbefen.gps.util.ProgressTask;

import java.io.InputStream;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mapsforge.map.reader.MapFile;

public class FidgetApplication extends Application
{

	public static boolean isDeveloper;
	/**
	 * Both task queues order their waiting tasks with this one comparator.
	 */
	static final Comparator priorityComparator = new PriorityComparator();
	
	/**
	 * With 4 processors this is 8.
	 */
	private final static int cpuThreads = 2*Runtime.getRuntime().availableProcessors();

	private static PriorityBlockingQueue backgroundQueue = new PriorityBlockingQueue(1024, priorityComparator);
	/**
	 * The core size is cpuThreads/2-1, with a floor of 1. For 8 that gives 3, and for a single
	 * processor it gives 2/2-1=0, which is raised to 1. The 1024 passed to the queue is only its
	 * starting capacity, so the queue grows and queued tasks wait rather than being rejected.
	 */
	private static ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(
			Math.max(cpuThreads/2-1, 1), cpuThreads, 60, TimeUnit.SECONDS, backgroundQueue);

	private static PriorityBlockingQueue urgentQueue = new PriorityBlockingQueue(1024, priorityComparator);
	/**
	 * The core size equals the maximum size, so urgent work gets a fixed pool of cpuThreads*4
	 * threads, for example 32 when cpuThreads is 8.
	 */
	private static ThreadPoolExecutor urgentExecutor = new ThreadPoolExecutor(
			cpuThreads*4, cpuThreads*4, 60, TimeUnit.SECONDS, urgentQueue);

	/**
	 * A ProgressTask that is already finished is cancelled instead of queued when the chosen pool
	 * runs more than half its maximum threads. For example, with an urgent maximum of 32, a pool
	 * size of 17 leads to cancel. Every other task is handed to the executor.
	 */
	public static void execute(Runnable task, boolean urgent) {
		ThreadPoolExecutor executor = urgent? urgentExecutor : backgroundExecutor;
		if (task instanceof ProgressTask && ((ProgressTask)task).isFinished()
			&& executor.getPoolSize() > executor.getMaximumPoolSize()/2) {
			((ProgressTask)task).cancel();	
		}
		
		else {executor.execute(task);}
	}
	
	/**
	 * This stays null until `onCreate` runs.
	 */
	private static FidgetApplication instance;

	private static CacheScanner worker;
	static Preferences prefsManager;
	static Handler mainHandler;
	private static MainActivity currentActivity;
	static NetworkMonitor dataManager;
	static GeoidModel geoid;


	public static CacheScanner getWorker() {
		return worker;
	}

	public static FidgetApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
	    // The instance is set first so that `getInstance` and `isLargeScreen` already work during
	    // the rest of startup.
	    instance = this;
		CachedBitmaps.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_back_yellow);
		CachedBitmaps.markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_back_transp);
		
		AssetExtractor.extractAll(this);
		// The mapsforge graphics factory has to exist before any mapsforge map is drawn.
		org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(this);
		MapFile.wayFilterDistance = 20;
		
		// `id.equals` returns false when `dev` is null, so a missing ID leaves the developer flag
		// false.
		String dev = Settings.Secure.getString(getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		boolean isDev = false;
		for (String id : developerIds) {
			if (id.equals(dev))  {
				isDev = true;
				break;
			}
		}
		if (!isDev) Log.d("DEV_ID", "my id = " + dev);
	    isDeveloper = isDev;
		
		// The handler is bound to the main looper, so posted runnables run on the UI thread.
		mainHandler = new Handler(getMainLooper());
		
        FlurryAgent.a();
        FlurryAgent.b();

		FlurryAgent.init(this, "FLURRY_API_KEY");


		prefsManager = new Preferences(this);
		dataManager = new NetworkMonitor(this);

		worker = new CacheScanner();
		worker.start();
		// If loading fails, the error is reported and `geoid` stays null, so callers of `getGeoid`
		// must allow for null.
		try {
		    InputStream in = getResources().getAssets().open("ww15mgh.dac");
		    geoid = new GeoidModel(in);
		}
		catch (Exception ex)
		{
	        FlurryAgent.onError("geoid_load_error", ex.getMessage(), ex);
		}
		catch (OutOfMemoryError ex) {
	        FlurryAgent.onError("geoid_load_error", ex.getMessage(), null);
		}

		// The import worker is started before the saved tracks are queued to it.
		ImportThread.startWorker();
		GPSService.initialize();
		GpsFile[] gpsTracks = TrackGroup.load(ImportThread.getImportedListFile());
		for (GpsFile track : gpsTracks) {
			ImportThread.enqueue(track);
		}
		// The sample files are installed once, on the first start.
		DefaultContent.ensureDefaults();
		
	}

	private static final String[] developerIds = {
		"a5bbb8498dc0aa84",
		"5950f6bdb1405cd",
	};


	static void setCurrentActivity(MainActivity activity) {
		currentActivity = activity;
	}

	/**
	 * Clearing only happens when the same activity is still registered, so a late call from an
	 * older activity does not wipe a newer one.
	 */
	static void clearCurrentActivity(MainActivity activity) {
		if (currentActivity == activity) currentActivity = null;
	}
	
	public static Preferences getPrefsManager() {
		return prefsManager;
	}

	public static MainActivity getCurrentActivity() {
		return currentActivity;
	}

	public static NetworkMonitor getDataManager() {
		return dataManager;
	}

	public static ScrollableListLayer getFilesScreen() {
		MapRenderer view = getActiveMapView();
		return view == null? null : view.getFilesScreen();
	}
	
	public static ScrollableListLayer getActiveScreen() {
		MapRenderer view = getActiveMapView();
		return view == null? null : view.getActiveScreen();
	}

	public static LocationOverlay getLocationOverlay() {
		MapRenderer view = getActiveMapView();
		return view == null? null : view.getLocationOverlay();
	}
	
	public static TileLoader getTileLoader() {
		MapRenderer view = getActiveMapView();
		return view == null? null : view.getAppContext();
	}
	
	/**
	 * The local copy keeps the null check and the use on one reference even if another thread
	 * changes `currentActivity`.
	 */
	public static MapRenderer getActiveMapView() {
		MainActivity activity = currentActivity;
		GLView glView = activity == null? null : activity.getGLView();
		return glView == null? null : glView.getRenderer();
	}
	
	/**
	 * The event is dropped when no map view is active.
	 */
	public static void dispatchEvent(Command event) {
		MapRenderer view = getActiveMapView();
		if (view != null) view.selectButton(event);
	}

	public static GeoidModel getGeoid() {
	    return geoid;
	}


	/**
	 * This depends on `onCreate` having set `mainHandler`.
	 */
	public static void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public static void postToMainThreadDelayed(Runnable runnable, int delay) {
		mainHandler.postDelayed(runnable, delay);
	}

	/**
	 * The size bits are masked out and compared, so both large and xlarge screens count as large.
	 */
	public static boolean isLargeScreen() {
		Context c = FidgetApplication.getInstance();
		int s = c.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK;
		return s >= Configuration.SCREENLAYOUT_SIZE_LARGE; 
	}

}
