/*
 * Runs the main map screen. It starts and binds the GPS service, feeds location, bearing and track
 * events into the GL map and dashboard gauges, and manages offline map downloads. onCreate
 * restores the saved viewport and map source, starts then binds the service, and either runs the
 * license check or shows the free notice, depending on the package name. onResume and onPause
 * attach and detach the track, cache and state listeners in matching pairs. Download progress goes
 * from DownloadManager queries into the ProgressView and every registered DataLoadCallback.
 * onDestroy stops the service only when nothing is recording and no widgets exist.
 */
package com.fenbefen.gps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.fenbefen.gps.cache.CacheItem;
import com.fenbefen.gps.cache.CachePoint;
import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.EventLogger;
import com.fenbefen.gps.common.GLView;
import com.fenbefen.gps.common.IconLoader;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PointLoader;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.dashboard.DashboardManager;
import com.fenbefen.gps.fetch.FetchTask;
import com.fenbefen.gps.fidget.BearingFidget;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.MapCommandController;
import com.fenbefen.gps.gl.ToastUtil;
import com.fenbefen.gps.gl.WayPointsView;
import com.fenbefen.gps.tilecache.MapSource;
import com.fenbefen.gps.ui.AddWaypointDialog;
import com.fenbefen.gps.ui.AddWaypointWidget;
import com.fenbefen.gps.ui.SettingsWidget;
import com.fenbefen.gps.ui.maps.MapListFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements GpsServiceListener {

    // Placeholder salt; replace with app-specific random bytes.
    private static final byte[] licenseSalt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Delay passed to postToMainThreadDelayed when scheduleRefresh posts refreshRunnable.
     */
    static int refreshDelay = 100;

    @Override
    public final void onServiceChanged(GPSService service) {
        // Hands the work to runOnUiThread, so ActivityRefresher runs on the UI thread whichever
        // thread reports the change.
        runOnUiThread(new ActivityRefresher(this));
    }

    final Runnable gpsOffToast = new GpsOffToast(this);
    ProgressView progressView;
    DownloadManager downloadManager;
    long lastUpdate;

    /**
     * Raw list of DataLoadCallback objects that notifyListeners casts back. ArrayList does not
     * reject duplicates, so a callback added twice is called twice, and one removeListener call
     * removes only its first entry.
     */
    ArrayList listeners = new ArrayList();

    private LicenseChecker licenseChecker;

    private LicenseCheckerCallback licenseCallback = new LicenseCallback(this);

    public final WayPointsView getWaypointsView() {
        return waypointsView;
    }

    public final void addListener(DataLoadCallback callback) {
        listeners.add(callback);
    }

    public final void removeListener(DataLoadCallback callback) {
        listeners.remove(callback);
    }

    /**
     * The for-each loop walks the live list, so a callback must not add or remove listeners from
     * inside onDataLoaded.
     */
    private void notifyListeners(HashMap progressMap, ArrayList waypoints) {
        for (Object listener : listeners) {
            ((DataLoadCallback) listener).onDataLoaded(progressMap, waypoints);
        }
    }

    /**
     * One listener object serves both the track group and the caches; it is registered in onResume
     * and removed in onPause, so it hears changes only while the screen is in the foreground.
     */
    Listener waypointListener = new MainActivityTrackCallback(this);
    BroadcastReceiver batteryReceiver = new BatteryLevelReceiver(this);
    BroadcastReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(this);
    BroadcastReceiver downloadClickReceiver = new IdleReceiver(this);
    AdView adView;

    final void refreshOverlay() {
        glView.getRenderer().getOverlay().refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        // The GL view and the ad resume before super.onResume; onPause undoes them in the reverse
        // position, before super.onPause.
        glView.onResume();
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        if (GPSService.hasPendingWaypoint()) {
            AddWaypointDialog addWaypointDialog = new AddWaypointDialog(this, null, null);
            addWaypointDialog.show();
        }
        GPSService.getTrackGroup().addListener(waypointListener);
        GPSService.getCaches().addListener(waypointListener);
        GPSService.addUpdatable(gpsStateListener);
        glView.getRenderer().getOverlay().refresh();
        // The periodic gauge refresh starts only after the dashboard has loaded; otherwise nothing
        // is posted on this resume.
        if (glView.getRenderer().getDashboardManager().isLoaded()) {
            scheduleRefresh();
        }
    }

    @Override
    protected void onPause() {
        GPSService.getTrackGroup().removeListener(waypointListener);
        GPSService.getCaches().removeListener(waypointListener);
        GPSService.removeUpdatable(gpsStateListener);
        glView.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Only clears the flag, so the next scheduleRefresh after a resume is free to post again.
        cancelRefresh();
        super.onPause();
    }

    private void bindGpsService() {
        Intent gpsServiceIntent = new Intent(this, GPSService.class);
        // The service was also started explicitly, so it
        // outlives this binding until stopService is called.
        bindService(gpsServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before the connection callback arrives, so isBound
        // reflects the request rather than a live connection.
        serviceBound = true;
        runOnUiThread(new KeepScreenOn(this));
    }

    public final boolean isBound() {
        return serviceBound;
    }

    /**
     * Detaches the listeners only if a service reference exists, but always clears the flag and
     * gauges and stops the service. This keeps stale position, speed and target readings off the
     * dashboard once GPS is off.
     */
    public final void unbindAndStop() {
        if (gpsService != null) {
            gpsService.removeLocationListener(locationListener);
            gpsService.removeBearingListener(bearingListener);
            GPSService.removeListener(this);
            unbindService(serviceConnection);
            gpsService = null;
        }
        serviceBound = false;

        DashboardManager dashboard = glView.getRenderer().getDashboardManager();
        dashboard.clearGauge(Measurement.altitude);
        dashboard.clearGauge(Measurement.accuracy);
        dashboard.clearGauge(Measurement.latitude);
        dashboard.clearGauge(Measurement.longitude);
        dashboard.clearGauge(Measurement.speed);
        clearTargetGauges(dashboard);
        dashboard.clearGauge(Measurement.actual_bearing);
        runOnUiThread(new AllowScreenOff(this));

        final Intent gpsServiceIntent = new Intent(MainActivity.this, GPSService.class);
        // Pairs with the startService calls in onCreate and rebindService; without it the
        // explicitly started service would keep running after the unbind.
        stopService(gpsServiceIntent);
    }

    final void showFreeNotice() {
        runOnUiThread(new AdLoader(this));
    }

    private ServiceConnection serviceConnection = new GpsServiceConnection(this);
    GPSService gpsService;
    WayPointsView waypointsView;
    boolean serviceBound;

    public final GLView getGLView() {
        return glView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled;


        // The menu and settings keys are consumed here and never reach the default handling; every
        // other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                MapCommandController.refreshMainActivity();
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, keyEvent);
                break;
        }
        return handled;
    }

    GLView glView;
    boolean refreshScheduled;


    /**
     * synchronized together with cancelRefresh. While refreshScheduled stays true, further calls
     * post nothing, so at most one refreshRunnable is pending from this path.
     */
    private synchronized void scheduleRefresh() {
        if(!refreshScheduled) {
            refreshScheduled = true;
            FidgetApplication.postToMainThreadDelayed(refreshRunnable, refreshDelay);
        }
    }

    private synchronized void cancelRefresh() {
        refreshScheduled = false;
    }

    Runnable refreshRunnable = new TestGaugeRunnable(this);
    LocationListener locationListener = new MainLocationListener(this);

    /**
     * Fills the target gauges only when a current waypoint exists and isRead() is false. bearingTo
     * gives degrees east of true north, and distanceTo gives metres, divided here by 1000. For
     * example, a compass reading of 90 and a target bearing of 30 give a
     * compass_minus_target_bearing of 60. A null name leaves the previous target_name text in
     * place.
     */
    static void updateGauges(DashboardManager dashboard, Location location, double compassBearing, float baroAltitude, int format) {
        Waypoint waypoint = MapController.getInstance().getCurrentWaypoint();
        if(waypoint != null && !waypoint.isRead()) {
            dashboard.setDoubleValue(location.bearingTo(waypoint.getLocation()), Measurement.target_bearing, format);
            dashboard.setDoubleValue(compassBearing - location.bearingTo(waypoint.getLocation()), Measurement.compass_minus_target_bearing, format);
            dashboard.setDoubleValue(location.distanceTo(waypoint.getLocation()) / 1000D, Measurement.target_distance, format);
            dashboard.setDoubleValue(baroAltitude, Measurement.baro_altitude, format);
            String name = waypoint.getName();
            if(name != null) {
                dashboard.setText(name, Measurement.target_name);
            }
        } else {
            clearTargetGauges(dashboard);
        }
    }

    private static void clearTargetGauges(DashboardManager dashboard) {
        dashboard.clearGauge(Measurement.target_bearing);
        dashboard.clearGauge(Measurement.compass_minus_target_bearing);
        dashboard.clearGauge(Measurement.target_distance);
        dashboard.clearGauge(Measurement.target_name);
    }

    DrawerLayout drawer;
    SettingsWidget settingsWidget;

    Runnable satelliteUpdater = new SatelliteUpdater(this);

    Updatable gpsStateListener = new RefreshCallback(this);

    Waypoint target;

    /**
     * Stores the target first, since the posted runnable runs later on the UI thread; which
     * runnable is posted depends on the static BearingFidget.enabled flag.
     */
    public final void setTarget(Waypoint waypoint) {
        target = waypoint;
        if(BearingFidget.enabled) {
            runOnUiThread(new WaypointDialogRunnable(this));
        } else {
            runOnUiThread(new WaypointCellUpdater(this));
        }
    }
    public final void showGpsOffToast() {
        runOnUiThread(gpsOffToast);
    }

    public final void openSettings() {
        // Refreshed before the drawer opens, so it shows current settings as it slides in.
        settingsWidget.refresh();
        drawer.openDrawer(GravityCompat.START);
    }

    public final void closeDrawer() {

        this.drawer.closeDrawers();
    }

    FloatValueListener bearingListener = new SensorHandler(this);
    AddWaypointWidget addWaypointWidget;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and data are ignored. resultCode goes to the static onCameraResult only
        // after a widget has been registered through setAddWaypointWidget.
        if(addWaypointWidget != null) {
            AddWaypointWidget.onCameraResult(resultCode);
        }
    }

    public final void setAddWaypointWidget(AddWaypointWidget addWaypointWidget) {
        this.addWaypointWidget = addWaypointWidget;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Registers this activity with the application before anything else runs.
        FidgetApplication.setCurrentActivity(this);

        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        super.onCreate(savedInstanceState);
        IconLoader.getInstance(this);
        setContentView(R.layout.activity_main);

        // The viewport and map source come from saved preferences before the views that draw them
        // are looked up.
        MapController.getInstance().setViewport(FidgetApplication.getPrefsManager().getRect(PrefKey.CurrentArea), false);
        MapSource.selectById(FidgetApplication.getPrefsManager().getString(PrefKey.MapTypeId));
        
        final Intent gpsServiceIntent = new Intent(this, GPSService.class);
        if(startService(gpsServiceIntent) == null)
        {
            Log.d("err", "can't create service");
        }
        bindGpsService();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(licenseSalt, getPackageName(), androidId)), "YOUR_LICENSE_PUBLIC_KEY");
        // Packages ending in ".free" skip the license check and load the free notice (ads)
        // instead.
        if(!getPackageName().endsWith(".free"))
        {
            licenseChecker.checkAccess(licenseCallback);
        } else
        {
            Log.d("LICC", "free version");
            showFreeNotice();
        }
        // Binding was requested above, but ServiceConnection callbacks are delivered on the main
        // thread, so none can run before these views are assigned at the end of onCreate.
        glView = findViewById(R.id.gl_view);
        waypointsView = findViewById(R.id.waypoints_view);
        MapController mapController = MapController.getInstance();
        mapController.addListener(waypointsView);
        progressView = findViewById(R.id.progress_view);
        drawer = findViewById(R.id.drawer);
        drawer.setDrawerListener(new DrawerListener(this));
        // On first run the drawer opens once, the flag is saved so it never opens automatically
        // again, and DrawerCloser is posted to run after 3000.
        if(!FidgetApplication.getPrefsManager().isDontAsk("show_drawer_first"))
        {
            drawer.openDrawer(GravityCompat.START);
            FidgetApplication.getPrefsManager().setDontAsk("show_drawer_first");
            FidgetApplication.postToMainThreadDelayed(new DrawerCloser(this), 3000);
        }
        settingsWidget = drawer.findViewById(R.id.settings_widget);
        refreshOverlay();
        if(!FidgetApplication.getDataManager().isAvailable())
        {
            ToastUtil.showToast(this, "No Internet connection detected,\nplease check your network settings");
        }
        // "download" and the two action strings are the values of Context.DOWNLOAD_SERVICE and the
        // DownloadManager completion and notification-click actions. Each receiver registered here
        // is unregistered in onDestroy.
        downloadManager = (DownloadManager)getSystemService("download");
        registerReceiver(downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        registerReceiver(downloadClickReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
    }

    /**
     * Repeats onCreate's start-then-bind sequence, so the service can come back after
     * unbindAndStop has stopped it.
     */
    public final void rebindService() {
        final Intent gpsServiceIntent = new Intent(MainActivity.this, GPSService.class);
        final ComponentName componentName = startService(gpsServiceIntent);
        if(componentName == null) {
            Log.d("err", "can't create service");
        }
        bindGpsService();
    }

    public final void showMapList() {
        Fragment mapsFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // findFragmentById returns the fragment most recently added to main_fragment, so a second
        // list is not stacked on an open one. Adding to the back stack lets Back remove it.
        if(mapsFragment == null || !(mapsFragment instanceof MapListFragment)) {
            MapListFragment listFragment = new MapListFragment();
            Bundle args = new Bundle();
            args.putString("content", DashboardManager.loadMapsJson(getResources()));
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, listFragment).addToBackStack(null).commit();
        }
    }

    public final void showContent(JSONArray content) {
        // Unlike showMapList, this always adds a new list on top, one back-stack entry each; the
        // JSON travels as a string argument under "content".
        MapListFragment listFragment = new MapListFragment();
        Bundle args = new Bundle();
        args.putString("content", content.toString());
        listFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, listFragment).addToBackStack(null).commit();
    }

    /**
     * Returns the text after the last '/'. For example "a/b/c.map" gives "c.map". A URL with no
     * '/' is returned whole, a trailing '/' gives "", and a missing "url" key gives "".
     */
    public static String fileNameFromUrl(JSONObject mapJson) {
        String url = mapJson.optString("url");
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public final void downloadMap(JSONObject mapJson) {
        String url = mapJson.optString("url");
        String name = url.substring(url.lastIndexOf('/') + 1);
        Uri downloadUrl = Uri.parse(url);

        // Network type 3 allows mobile and Wi-Fi but not roaming. The file is saved under the
        // public external "com.fenbefen.gps/maps" folder with the URL's file name.
        DownloadManager.Request mapRequest = (new DownloadManager.Request(downloadUrl)).setAllowedNetworkTypes(3).setAllowedOverRoaming(false).setTitle(name).setDescription("GPS Fidget offline map file.").setDestinationInExternalPublicDir("com.fenbefen.gps/maps", name);
        downloadManager.enqueue(mapRequest);
        // Starts progress polling half a second after enqueueing; queryDownloads keeps reposting
        // while downloads remain.
        FidgetApplication.postToMainThreadDelayed(progressPoller, 500);
        EventLogger.logEvent("map_download", "map", mapJson.optString("name"));
    }

    Runnable progressPoller = new DownloadProgressPoller(this);

    public final void updateDownloads() {
        queryDownloads(false);
    }

    final HashMap queryDownloads(boolean repeat) {
        ArrayList waypoints = new ArrayList();
        // Waypoints are collected on every call, even with no downloads, and are passed to the
        // listeners together with the progress map.
        glView.getRenderer().getLocationOverlay().collectPoints(waypoints, GPSService.getTrackGroup());

        HashMap progressMap = new HashMap();
        boolean hasDownloads = false;
        DownloadManager.Query query =  new DownloadManager.Query();
        // 7 is the bitmask of DownloadManager STATUS_PENDING (1), STATUS_RUNNING (2) and
        // STATUS_PAUSED (4), so finished and failed downloads are left out.
        query.setFilterByStatus(7);
        Cursor cursor = downloadManager.query(query);
        int totalProgress = 0;
        int totalSoFar = 0;
        if(cursor != null && cursor.moveToFirst()) {
            hasDownloads = true;
            do {
                int so_far = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
                int total = cursor.getInt(cursor.getColumnIndex("total_size"));
                // A size not yet known (-1 or 0) shows 0% and stays out of the summed bar.
                if(total > 0) {
                    totalSoFar += so_far;
                    totalProgress += total;
                }
                // The map key is the download's requested URI. For example, one download at 50 of
                // 100 bytes and one of unknown size at 0 bytes give {first: 50, second: 0} and an
                // overall bar of 50.
                progressMap.put(cursor.getString(cursor.getColumnIndex("uri")), total > 0 ? so_far * 100F / total : 0F);
            } while(cursor.moveToNext());
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }
        float totalPercent = totalSoFar * 100F / totalProgress;
        progressView.setProgress(totalPercent);
        // Hidden as INVISIBLE, not GONE, so the bar keeps its layout space.
        progressView.setVisibility(hasDownloads ? View.VISIBLE : View.INVISIBLE);
        notifyListeners(progressMap, waypoints);
        // updateDownloads passes false, so a one-off refresh never starts a second polling chain
        // beside the poller's own.
        if(repeat && hasDownloads) {
            FidgetApplication.postToMainThreadDelayed(progressPoller, 500);
        }
        return progressMap;
    }

    // With no tracks present, loads up to five cache points; if none exist, starts an online fetch.
    static void loadNearbyPoints() {
        if(GPSService.getTrackGroup().getChildren().length == 0) {
            CacheItem[] items = GPSService.getCaches().getItems();
            int remaining = 5;
            for(int i = 0; i < items.length && remaining > 0; i++) {
                CacheItem item = items[i];
                if(item instanceof CachePoint) {
                    PointLoader.load((CachePoint) item);
                    remaining--;
                }
            }
            // remaining still at 5 means no CachePoint was found, including when the cache list is
            // empty.
            if(remaining == 5) {
                FetchTask.start();
            }
        }
    }

    /**
     * The service is stopped only when nothing else needs it: no recording and no home-screen
     * widgets. Otherwise it keeps running after the activity is gone, which only unbinds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!GPSService.isRecording() && !WidgetProvider.hasWidgets()) {
            unbindAndStop();
        } else if(gpsService != null) {
            gpsService.removeLocationListener(locationListener);
            gpsService.removeBearingListener(bearingListener);
            GPSService.removeListener(this);
            unbindService(serviceConnection);
            gpsService = null;
        }
        // Preferences are saved here, so changes such as the first-run drawer flag persist across
        // launches.
        FidgetApplication.getPrefsManager().save();
        MapController mapController = MapController.getInstance();
        mapController.removeListener(waypointsView);
        // Releases the license checker's resources; it is created unconditionally in onCreate, so
        // this call holds for free builds too.
        licenseChecker.onDestroy();
        if(adView != null) {
            adView.destroy();
        }
        // Each unregister matches a registerReceiver in onCreate; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadClickReceiver);
        FidgetApplication.clearCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each analytics session opened here is closed by onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
