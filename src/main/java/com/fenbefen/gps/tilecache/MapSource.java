package com.fenbefen.gps.tilecache;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.common.UiTip;
import com.fenbefen.gps.gl.ToastUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MapSource {
	private static MapSource current;
	static Vector maps = new Vector();
	final String name;
	final String id;
	final String copyright;

	public static MapSource getCurrent() {
		return current;
	}

	public static void selectNext() {
		// Cycles in registration order and wraps after the last entry to index 0. If current is
		// not in the list, indexOf gives -1 and the first entry is chosen.
		int i = maps.indexOf(current) + 1;
		if (i >= maps.size())
			i = 0;
		setCurrent((MapSource) maps.elementAt(i));
		ToastUtil.showThrottled(
				(new StringBuilder(
						String.valueOf(current.name))).append(
						" is selected").toString(),
				UiTip.MAP_SELECTED);
		FlurryAgent.logEvent("switched to map: "
				+ MapSource.current.name);
	}

	private static void setCurrent(MapSource msource) {
		current = msource;
		// current is set first, so the rescan that this triggers reads the new map.
		FidgetApplication.getWorker().requestScan();
		MapRenderer mrenderer = FidgetApplication
				.getActiveMapView();
		if (mrenderer != null) {
			mrenderer.getTileCache().clear();
			mrenderer.getTileManager().markRefreshNeeded();
			mrenderer.getOverlay().invalidate();
			FidgetApplication.getPrefsManager().setValue(PrefKey.MapTypeId,
					current.id);
		}
		// The id is saved whether or not a map view is active.
		FidgetApplication.getPrefsManager()
				.setValue(PrefKey.MapTypeId, msource.id);
		mrenderer = FidgetApplication.getActiveMapView();
		if (mrenderer != null)
			mrenderer.getDashboardManager().setText(
					current.copyright, Measurement.copyright);
	}

	public static void selectById(String id) {
		for (int i = 0; i < maps.size(); i++) {
			MapSource msource = (MapSource) maps.elementAt(i);
			// Every source with a matching id is selected in turn; an unknown id leaves the
			// current source as it is.
			if (msource.id.equals(id))
				setCurrent(msource);
		}

	}

	/**
	 * Only tile-URL sources are compared with each other, by name and then by id. A clash shows a
	 * toast instead of adding the source, and other source types are always appended.
	 */
	private static synchronized void register(MapSource msource) {
		if (msource instanceof TileUrlMapSource) {
			TileUrlMapSource ms = (TileUrlMapSource) msource;
			String property = null;
			String name = null;
			for (int i = 0; i < maps.size(); i++) {
				MapSource cand = (MapSource) maps.get(i);
				if (cand instanceof TileUrlMapSource) {
					TileUrlMapSource tandm = (TileUrlMapSource) cand;
					if (tandm.name.equals(ms.name)) {
						property = "name";
						name = ms.name;
						break;
					}
					if (tandm.id.equals(ms.id)) {
						property = "id";
						name = ms.id;
						break;
					}
				}
			}

			if (property != null)
				ToastUtil.showToast(
						FidgetApplication.getInstance(), (new StringBuilder("Map with "))
								.append(property).append("\"").append(name).append("\" already exists")
								.toString());
			else
				maps.add(ms);
		} else
			maps.add(msource);
	}

	public static void loadFromJson(JSONArray jMaps) {
		if (jMaps != null) {
			for (int i = 0; i < jMaps.length(); i++) {
				JSONObject jMap = jMaps.optJSONObject(i);
				if (jMap != null) {
					String id = jMap.optString("id");
					String url = jMap.optString("url");
					String name = jMap.optString("name");
					String copyright = jMap.optString("copyright");
					if (id.length() > 0 && url.length() > 0) {
						TileUrlMapSource map = new TileUrlMapSource(name,
								url, id, copyright);
						register(map);
					}
				}
			}

		}
	}

	public final String getCopyright() {
		return copyright;
	}

	public abstract boolean isOnline();

	public MapSource(String name, String id, String copyright) {
		this.name = name;
		this.id = id;
		this.copyright = copyright;
	}

	static {
		register(new TileUrlMapSource("MapQuest Map",
				"http://otile1.mqcdn.com/tiles/1.0.0/map/%z/%x/%y.jpg",
				"mqmap",
				"Tiles Courtesy of \"MapQuest\" http://www.mapquest.com/"));
		register(new TileUrlMapSource("MapQuest Satellite",
				"http://otile1.mqcdn.com/tiles/1.0.0/sat/%z/%x/%y.jpg",
				"mqsat",
				"Tiles Courtesy of \"MapQuest\" http://www.mapquest.com/"));
		register(new OfflineMapSource());
		register(new TileUrlMapSource(
				"Korona Roads Map",
				"http://korona.geog.uni-heidelberg.de:8001/tms_r.ashx?x=%x&y=%y&z=%z",
				"korona", null));

		// Assigned directly rather than through setCurrent, so loading the class triggers no
		// rescan and no preference write.
		current = (MapSource) maps.firstElement();
	}
}
