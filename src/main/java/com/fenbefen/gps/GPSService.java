/*
 * Runs as an Android service that asks the GPS provider for fixes, tracks satellite counts through
 * the status callback the platform version supports, and relays compass azimuth and barometric
 * altitude to bearing listeners. Shared state lives in static fields: the track group, the cache
 * holder, the service-listener and updatable lists, and the starting, recording and waypoint
 * flags. Activities and widgets can therefore call the static methods before the service exists,
 * and those that need the instance then do nothing or return null or false. onCreate publishes the
 * instance, starts updates and any requested recording, then notifies listeners, and onDestroy
 * undoes this in reverse.
 */
package com.fenbefen.gps;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.fenbefen.gps.cache.FileManager;
import com.fenbefen.gps.cache.GeoidModel;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.format.FileResource;
import com.fenbefen.gps.ui.AddWaypointWidget;
import com.fenbefen.gps.util.TypedList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps GPS running for the app and its widgets: hands fixes and compass/barometer readings to its
 * listeners, records tracks and adds waypoints to the active tree, and exports them as KML.
 */
public class GPSService extends Service implements SensorEventListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running; the
	 * static helpers that reach the instance test it first.
	 */
	static GPSService instance;
	/**
	 * Degrees added to the compass azimuth only when a true-north bearing is asked for.
	 */
	static float declination;
	/**
	 * Made by initialize as nav_items under the storage directory; addWaypoint moves photos into
	 * its files/ folder, so initialize has to run first.
	 */
	static File kmlDirectory;
	static final TrackGroup trackGroup = new TrackGroup();
	static final CacheGroup caches = new CacheGroup();
	static FileManager fileRegistry;
	/**
	 * Told through notifyListeners whenever the service starts, records, exports, gets a first fix
	 * or the compass turns.
	 */
	static final TypedList serviceListeners = new TypedList(GpsServiceListener.class);
	static final TypedList updatables = new TypedList(Updatable.class);
	/** Set while the service is asked to start and its onCreate has not run yet. */
	static boolean starting;
	/**
	 * Lets a recording be asked for before the service exists; onCreate acts on it and
	 * startRecording clears it.
	 */
	static boolean recordingRequested;
	/** Set when the add-waypoint activity starts the service, cleared when its form closes. */
	static boolean waypointPending;
	/**
	 * Icon type given to every later waypoint until setWaypointType changes it.
	 */
	static String waypointType;
	static float compassBearing;
	/**
	 * Metres, computed from pressure against the standard sea-level pressure.
	 */
	static float baroAltitude;

	LocationManager locationManager;
	SensorManager sensorManager;
	Location lastLocation;
	GpsStatus gpsStatus;
	int satelliteCount;
	/**
	 * Satellites used in the fix; GnssStatusListener dispatches an event only when this changes.
	 */
	int fixCount;
	final TypedList locationListeners = new TypedList(LocationListener.class);
	final TypedList bearingListeners = new TypedList(FloatValueListener.class);
	GeomagneticField geomagneticField;
	/**
	 * Non-null exactly while a track is being recorded; isRecording tests this.
	 */
	Track trackRecorder;
	/**
	 * stopUpdates removes it from FidgetApplication.mainHandler, while startUpdates and
	 * setStartTime reset its start time.
	 */
	final GpsRestartRunnable fixTimer = new GpsRestartRunnable(this);
	/**
	 * Holds only the latest export; starting another does not wait for one still running.
	 */
	KmlExportThread kmlExportThread;
	SimulatedGpsThread mockThread;
	/**
	 * Registered with the GPS provider; its minUpdateInterval sets how often fixes are asked for.
	 */
	final GpsLocationRelay locationRelay = new GpsLocationRelay(this);
	/**
	 * startUpdates registers exactly one of these two, GpsStatusListener before Android N and
	 * GnssStatusListener from N on.
	 */
	final GpsStatusListener statusListener = new GpsStatusListener(this);
	final GnssStatusListener gnssListener = new GnssStatusListener(this);

	/** Called by the application once preferences exist; the file registry reads them. */
	public static void initialize() {
		fileRegistry = new FileManager();
		kmlDirectory = new File(getStorageDirectory(), "nav_items");
		kmlDirectory.mkdirs();
	}

	public static GPSService getInstance() {
		return instance;
	}

	public static String getStorageDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.fenbefen.gps").getAbsolutePath();
	}

	public static File getImportFolder(long time) {
		// Locale.US keeps the digits ASCII on any device, and the day is taken in the device's
		// time zone, giving one import folder per calendar day.
		return new File(getStorageDirectory(), "import/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)));
	}

	public static File getPhotoFile() {
		return new File(getStorageDirectory(), "photo.jpg");
	}

	public static TrackGroup getTrackGroup() {
		return trackGroup;
	}

	public static CacheGroup getCaches() {
		return caches;
	}

	public static FileManager getFileRegistry() {
		return fileRegistry;
	}

	public static void prepareStart() {
		// Also marks a waypoint as pending; addWaypoint, finishWaypoint and onClientClosed are the
		// paths that clear it.
		starting = true;
		waypointPending = true;
	}

	public static void prepareService() {
		starting = true;
	}

	public static void ensureRunning() {
		prepareService();
		// starting is raised before startService, so isStarting is true until onCreate clears it;
		// a service already running gets the intent but no second onCreate.
		FidgetApplication.getInstance().startService(new Intent(FidgetApplication.getInstance(), GPSService.class));
	}

	public static boolean isStarting() {
		return starting;
	}

	public static void prepareRecording() {
		recordingRequested = true;
	}

	public static boolean isRecording() {
		return instance != null && instance.trackRecorder != null;
	}

	/** The restart timer counts from this time until a fix arrives. */
	public static void setStartTime(long time) {
		if (instance != null) {
			instance.fixTimer.reset(time);
		}
	}

	public static void requestLocationUpdates() {
		if (instance != null) {
			// Calls startUpdates without stopping first; registering the same relay again replaces
			// its earlier location request.
			instance.startUpdates(false);
		}
	}

	public static boolean hasLocation() {
		return getLastLocation() != null;
	}

	public static Location getLastLocation() {
		return instance == null ? null : instance.lastLocation;
	}

	public static boolean hasPendingWaypoint() {
		return waypointPending;
	}

	/** Adds the waypoint to the active tree with the chosen icon type and photo, and saves it. */
	public static void addWaypoint(Location location, String name) {
		String photoPath = null;
		// A leftover photo.jpg becomes this waypoint's photo and is renamed to files/<current
		// millis>.jpg, so the next waypoint starts without one.
		if (getPhotoFile().exists()) {
			// Under files/, where the saved KML's photo href points.
			File photo = new File(kmlDirectory, "files/" + System.currentTimeMillis() + ".jpg");
			photo.getParentFile().mkdirs();
			getPhotoFile().renameTo(photo);
			photoPath = photo.getPath();
		}
		// Copied so the time fix below leaves the caller's Location unchanged.
		location = new Location(location);
		// A fix with no time, 0 or less, is stamped with the current time.
		if (location.getTime() <= 0) {
			location.setTime(System.currentTimeMillis());
		}
		Waypoint waypoint = new Waypoint(trackGroup, location, name, photoPath, waypointType);
		if (photoPath != null) {
			waypoint.setPhotoSource(new FileResource(new File(photoPath)));
		}
		// Cleared even when no service runs, so the pending form counts as done although nothing
		// is saved.
		waypointPending = false;
		// Without a running service the waypoint is still built but not written out.
		if (instance != null) {
			instance.export(waypoint, instance.getResources());
		}
	}

	public static void finishWaypoint(AddWaypointWidget widget) {
		// The widget stops getting service callbacks; unlike onClientClosed, this never stops the
		// service.
		removeListener(widget);
		waypointPending = false;
	}

	public static void addListener(GpsServiceListener listener) {
		serviceListeners.add(listener);
	}

	public static void removeListener(GpsServiceListener listener) {
		serviceListeners.remove(listener);
	}

	public static void addUpdatable(Updatable updatable) {
		updatables.add(updatable);
	}

	public static void removeUpdatable(Updatable updatable) {
		updatables.remove(updatable);
	}

	static void notifyListeners() {
		for (GpsServiceListener listener : (GpsServiceListener[]) serviceListeners.toArray()) {
			listener.onServiceChanged(instance);
		}
	}

	static void onGpsStatusUpdated() {
		for (Updatable updatable : (Updatable[]) updatables.toArray()) {
			updatable.update();
		}
	}

	/** The compass azimuth, turned to true north by the declination when trueNorth is set. */
	public static float getCompassBearing(boolean trueNorth) {
		// The sum is not wrapped: azimuth 350 with declination 15 gives 365, not 5.
		return compassBearing + getDeclination(trueNorth);
	}

	public static float getDeclination(boolean trueNorth) {
		return trueNorth ? declination : 0;
	}

	public static float getBaroAltitude() {
		return baroAltitude;
	}

	/** Height of the geoid above the WGS84 ellipsoid, 0 while no geoid is loaded. */
	public static float getGeoidHeight(double latitude, double longitude) {
		GeoidModel geoid = FidgetApplication.getGeoid();
		return geoid == null ? 0 : geoid.getGeoidOffset(latitude, longitude);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so the static helpers and the listeners notified below see this
		// instance.
		instance = this;
		starting = false;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Both sensors feed this one listener, and onSensorChanged tells them apart by sensor
		// type.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
		startUpdates(false);
		// A recording asked for through prepareRecording before the service existed starts here,
		// after updates are running.
		if (recordingRequested) {
			startRecording();
		}
		// Listeners added before the service existed learn of it only now.
		notifyListeners();
	}

	@Override
	public void onDestroy() {
		stopUpdates();
		sensorManager.unregisterListener(this);
		disableMock();
		// From here isRecording, hasLocation and getLastLocation report no service.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new GpsBinder(this);
	}

	final void startUpdates(boolean resetAgps) {
		if (resetAgps) {
			// delete_aiding_data drops the receiver's stored assistance data and
			// force_xtra_injection asks for fresh downloaded assistance data, so the next fix
			// starts from scratch.
			locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
			locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
		}
		// Minimum distance is 0, so updates are paced by time alone.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRelay.minUpdateInterval, 0, locationRelay);
		// API 24 (N) and later use the GNSS callback and older versions the GpsStatus listener;
		// stopUpdates makes the same choice, so the matching one is removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locationManager.registerGnssStatusCallback(gnssListener);
		else locationManager.addGpsStatusListener(statusListener);
		fixTimer.reset(System.currentTimeMillis());
	}

	final void stopUpdates() {
		locationManager.removeUpdates(locationRelay);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locationManager.unregisterGnssStatusCallback(gnssListener);
		else locationManager.removeGpsStatusListener(statusListener);
		// Drops a pending fixTimer run so it cannot fire once updates have stopped.
		FidgetApplication.mainHandler.removeCallbacks(fixTimer);
	}

	/** Resets the A-GPS data and restarts the updates. */
	public final void refresh() {
		// Stopping first removes the old registrations and timer before startUpdates adds them
		// again.
		stopUpdates();
		startUpdates(true);
	}

	public final boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public final String getReceiverName() {
		LocationProvider provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		return provider == null ? null : provider.getName();
	}

	public final int getSatellitesInFix() {
		return fixCount;
	}

	public final int getSatellitesInView() {
		return satelliteCount;
	}

	public final void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public final void removeLocationListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	public final void addBearingListener(FloatValueListener listener) {
		bearingListeners.add(listener);
	}

	public final void removeBearingListener(FloatValueListener listener) {
		bearingListeners.remove(listener);
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		FloatValueListener[] list = (FloatValueListener[]) bearingListeners.toArray();
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			// values[0] is pressure in hPa: at 1013.25 the altitude is 0 m, and lower pressure
			// gives a positive height.
			baroAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
			for (FloatValueListener listener : list) {
				listener.onBaroAltitudeChanged(baroAltitude);
			}
		} else {
			// The widget's compass frames are 3 degrees apart, so it is redrawn only on such a turn.
			boolean turned = Math.abs(event.values[0] - compassBearing) >= 3;
			// The turn test above must read the old value, so it stays before this store. 10 to 12
			// is no turn and 10 to 13 is one; 359 to 1 differs by 358 and also counts as one.
			compassBearing = event.values[0];
			for (FloatValueListener listener : list) {
				// Bearing listeners get the true-north value on every event, whether or not it
				// turned.
				listener.onCompassChanged(getCompassBearing(true));
			}
			if (turned) {
				notifyListeners();
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void startRecording() {
		// Cleared so a later onCreate does not start another track.
		recordingRequested = false;
		long time = System.currentTimeMillis();
		// The start time serves as the track's time and, formatted in local time, as its name.
		trackRecorder = new Track(trackGroup, "Track " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time)), time);
		notifyListeners();
	}

	/** Ends the track and saves it as KML under nav_items, from where it is read back. */
	public final void stopRecording(Resources resources) {
		Track track = trackRecorder;
		// Cleared before export, so isRecording is already false when listeners hear of it.
		trackRecorder = null;
		if (track != null) {
			export(track, resources);
		}
		notifyListeners();
	}

	private void export(GpsItem item, Resources resources) {
		// Each export gets its own thread with the service, the item and the resources, and the
		// caller returns at once.
		kmlExportThread = new KmlExportThread(this, item, resources);
		kmlExportThread.start();
	}

	final void onFirstFix() {
		notifyListeners();
	}

	final void onExportFinished() {
		notifyListeners();
	}

	public final void setWaypointType(String type) {
		waypointType = type;
	}

	/** The add-waypoint form closed: the service stops unless the app, a recording or a widget needs it. */
	public final void onClientClosed() {
		waypointPending = false;
		if (!isRecording() && FidgetApplication.getCurrentActivity() == null && !WidgetProvider.hasWidgets()) {
			stopSelf();
		}
	}

	public final void enableMock() {
		if (mockThread == null) {
			mockThread = new SimulatedGpsThread(this);
			mockThread.start();
		}
	}

	public final void disableMock() {
		if (mockThread != null) {
			// Only the flag is set; this method does not wait for the thread to end.
			mockThread.stopped = true;
			mockThread = null;
		}
	}
}
