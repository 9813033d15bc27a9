/*
 * The first start call creates one shared loader, cached in nearby.json under the app cache
 * directory, and each start refreshes it when stale. Its URL comes from the service's last fix,
 * and run turns the geosearch list into CachePoints in the service's cache holder.
 */
package com.fenbefen.gps.fetch;

import android.location.Location;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.CachePoint;
import com.fenbefen.gps.cache.ExpiringJsonLoader;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the places near the last fix (Wikipedia's geosearch) and puts each into the service's
 * cache holder as a CachePoint.
 */
public final class FetchTask extends ExpiringJsonLoader {
	/**
	 * %f gives six decimals and %% a literal %, so lat 51.5 and lon -0.12 give
	 * gscoord=51.500000%7C-0.120000.
	 */
	static final String URL = "https://en.wikipedia.org/w/api.php?action=query&list=geosearch&gsradius=10000&gslimit=10&format=json&gscoord=%f%%7C%f";
	static FetchTask task;

	FetchTask() {
		super(new File(FidgetApplication.getInstance().getCacheDir(), "nearby.json"));
	}

	/**
	 * synchronized so that concurrent first calls cannot create two loaders.
	 */
	public static synchronized void start() {
		if (task == null) {
			task = new FetchTask();
		}
		task.refreshIfStale(System.currentTimeMillis());
	}

	@Override
	public final String getUrl() {
		Location loc = GPSService.getLastLocation();
		return loc == null ? null : String.format(Locale.US, URL, loc.getLatitude(), loc.getLongitude());
	}

	@Override
	public final void run() {
		super.run();
		JSONObject query = getJson() == null ? null : getJson().optJSONObject("query");
		JSONArray points = query == null ? null : query.optJSONArray("geosearch");
		// No JSON, or no query or geosearch in it, adds nothing and leaves markChanged uncalled.
		if (points == null) {
			return;
		}
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.optJSONObject(i);
			Location loc = new Location("GPS");
			// optDouble gives NaN for a missing lat or lon.
			loc.setLatitude(point.optDouble("lat"));
			loc.setLongitude(point.optDouble("lon"));
			new CachePoint(GPSService.getCaches(), point.optString("title"), loc);
		}
		GPSService.getCaches().markChanged();
	}
}
