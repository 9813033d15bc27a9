/*
 * Builds the dashboard gauges and feeds them values. loadFile and scanStorageFiles parse .gfs
 * files or archives through readJson, which records in currentSource the source that each new
 * Dashboard keeps; every dashboard is registered with LayoutManager and tile servers go to
 * MapSource. createGauge builds a ReadoutGauge for its DataType and files it under its measurement
 * in gaugesByType, which setZoom later walks to update visibility. The set methods convert to
 * imperial units when that preference is on and pass values to updater, and refresh passes this
 * manager to updater.flush.
 */
package com.fenbefen.gps.dashboard;

import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Environment;
import android.util.SparseArray;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.DataType;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.track.filter.SmoothingFilter;
import com.fenbefen.gps.format.FileResource;
import com.fenbefen.gps.format.ResourceSource;
import com.fenbefen.gps.format.ZipKmlSource;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.OverlayGroup;
import com.fenbefen.gps.gl.ReadoutGauge;
import com.fenbefen.gps.tilecache.MapSource;
import com.fenbefen.gps.ui.TextLabel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DashboardManager class acts as the manager and provider for dashboard
 * functionalities.
 *
 */

public final class DashboardManager {

	// maps measurement ordinals to lists of gauges
	final SparseArray gaugesByType;
	final OverlayGroup mainScreen, dashboardScreen, mapScreen;
	final UpdateQueue updater;

	JSONObject dashboardJson;
	/**
	 * readJson sets this on each call to the source of the file just parsed, or to null when
	 * parsing fails; loadFile reads it right after to give each new Dashboard its source, so that
	 * order must hold.
	 */
	ResourceSource currentSource;
	/**
	 * The constructor sets minZoom to 1 but leaves maxZoom at 0, and setZoom clamps against both.
	 */
	int minZoom, maxZoom, currentZoom;
	int defaultColor;
	boolean loaded;
	Logger logger;

	public DashboardManager(OverlayGroup main, OverlayGroup dashboard, OverlayGroup map, Logger log) {
  	mainScreen = main;
  	dashboardScreen = dashboard;
  	mapScreen = map;
  	gaugesByType = new SparseArray();
  	defaultColor = 0xffffff;
  	logger = log;
  	updater = new UpdateQueue(main.getRoot());
  	minZoom = 1;
	}

	/**
	 * Lists are made lazily per measurement ordinal; with createIfNotExist false, a measurement
	 * that never got a gauge yields null, which callers such as setZoom must check.
	 */
	final ArrayList gaugesFor(Measurement measurement, boolean createIfNotExist) {
    ArrayList gauges = (ArrayList)gaugesByType.get(measurement.ordinal());
    if( gauges == null ) {
    	if( createIfNotExist ) {
        gauges = new ArrayList();
        gaugesByType.put(measurement.ordinal(), gauges);
    	}
    }
    return gauges;
	}

	/**
	 * Returns null when the key is missing or not an array; elements that are not numbers become
	 * 1.0, so [2, "x"] gives {2.0, 1.0}.
	 */
	static double[] optDoubleArray(JSONObject json, String name) {
		JSONArray array = json.optJSONArray(name);
		double[] data = null;
		if( array != null ) {
			data = new double[array.length()];
			for( int i = 0; i < array.length(); ++i )
				data[i] = array.optDouble(i, 1.0);
		}
		return data;
	}

  final DataType parseGaugeType(JSONObject json) {
    // A missing "type" defaults to "digital"; a name that is not a DataType constant makes valueOf
    // throw, the exception is swallowed, and the null type is logged and replaced by digital.
    String typeName = json.optString("type", "digital");
    DataType type = null;
    try {
  	  type = DataType.valueOf(typeName);
    } catch( Exception ex ) {}
  	if( type == null ) {
  		logger.log("Undefined gauge type "+typeName);
  		type = DataType.digital;
  	}
  	return type;
  }

  /**
   * Reads x, y, width and height (defaults 0, 0, 1, 1) as left, top, right, bottom, so x 0.1, y
   * 0.2, width 0.5 and no height give (0.1, 0.2, 0.6, 1.2); an absent object is logged only if
   * errorOnNull and yields null if nullOnErr, else the unit rectangle.
   */
  final RectF parseRect(JSONObject json, String name, boolean errorOnNull, boolean nullOnErr) {
  	JSONObject rectObj = json.optJSONObject(name);
  	if( rectObj == null ) {
  		if( errorOnNull )
  			logger.log("rectangle \""+name+"\" not found");
  		return nullOnErr ? null : new RectF(0,0,1,1);
  	} else {
  		float x = (float)rectObj.optDouble("x", 0);
  		float y = (float)rectObj.optDouble("y", 0);
  		float width = (float)rectObj.optDouble("width", 1);
  		float height = (float)rectObj.optDouble("height", 1);
  		return new RectF(x, y, x+width, y+height);
  	}
  }

  public final ReadoutGauge createGauge(DataType type,
    Measurement visibilityGroup, OverlayGroup texture, int id, RectF position,
    RectF areaPos, Measurement itemMeasurement,
    boolean rightAlign, JSONObject params)
  {
  	// Without a separate area the gauge's own position is used, and the size handed to the gauge
  	// is the larger of the two rectangles in each dimension.
  	if( areaPos == null )
  		areaPos = position;
  	float width = Math.max(position.width(), areaPos.width());
  	float height = Math.max(position.height(), areaPos.height());
  	ReadoutGauge gauge = null;
  	switch( type ) {
    case string:
    	gauge = new ReadoutGauge(type, visibilityGroup, texture, 1, position, false);
    	String text = params.optString("value");
    	if( visibilityGroup == Measurement.copyright ) {
    		text = MapSource.getCurrent().getCopyright();
    	}
    	gauge.setAlpha(width);
    	gauge.setSpacing(height);
    	// A cell is set only for non-empty text, so the single cell stays empty otherwise.
    	if( text != null && text.length() > 0 )
    		gauge.setCell(0, TextLabel.of(width, height, text, defaultColor));
    	break;
    case digital:
      boolean useDeriv = params.optBoolean("use_derivative");
      // The gauge gets id+1 cells so that cell id exists for the unit label, chosen as imperial or
      // metric by the preference at creation time and suffixed "/s" when use_derivative is true.
      gauge = new ReadoutGauge(type, visibilityGroup, texture, id+1, position, rightAlign);
      String label = isImperial() ? itemMeasurement.getImperial() : itemMeasurement.getMetric();
      if( useDeriv )
      	label = label+"/s";
      gauge.setCell(id, TextLabel.of(label));
    	break;
    case image:
      gauge = new ReadoutGauge(type, visibilityGroup, texture, id, position, rightAlign);
    	gauge.setAlpha(width);
    	gauge.setSpacing(height);
      gauge.refresh();
    	break;
    }
    // The gauge is filed under itemMeasurement, not visibilityGroup; if type matches no case, the
    // null gauge is still added, and setZoom skips it.
    gaugesFor(itemMeasurement, true).add(gauge);
    return gauge;
  }

  private synchronized boolean isImperial() {
  	return FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial);
  }

	/**
	 * Reads the data state and filter while holding the gauge's lock so both come from the same
	 * moment; a filter with a next stage marks the value as a rate and adds "/s".
	 */
	final String getUnitLabel(ReadoutGauge gauge) {
	  String unit;
	  synchronized(gauge) {
	    unit = isImperial() ? gauge.getDataState().getImperial() : gauge.getDataState().getMetric();
	    SmoothingFilter filter = gauge.getItem();
	    if( filter != null && filter.getNext() != null )
	      unit = unit+"/s";
	  }
	  return unit;
	}

	public final void refresh() {
		updater.flush(this);
	}

	public final void setIntValue(int value, Measurement key) {
		// Imperial mode multiplies by the measurement's factor and truncates toward zero, so 3
		// with a factor of 1.5 becomes 4.
		if( isImperial() )
			value = (int)(value*key.getMul());
		updater.setInt(key, value);
	}

	public final void setDoubleValue(double value, Measurement key, int arrayfieldId) {
		// Same conversion as setIntValue but without truncation; arrayfieldId travels to the
		// updater with the value.
		if( isImperial() )
			value = value*key.getMul();
		updater.setDouble(key, value, arrayfieldId);
	}

	public final void setText(String text, Measurement key) {
	  updater.setString(key, text);
	}

	public final void clearGauge(Measurement key) {
		updater.reset(key);
	}

	/**
	 * Reads the raw ui resource in a single read sized by available(); returns null if nothing was
	 * read or anything threw, and closes the stream in every case.
	 */
	public static JSONObject loadUiJson(Resources res) {
		JSONObject json = null;
		InputStream is = null;
		try {
			is = res.openRawResource(R.raw.ui);
			byte[] chunk = new byte[is.available()];
			if( is.read(chunk) > 0 ) {
				json = new JSONObject(new String(chunk));
			}
		} catch (Exception ex) {}
		if( is != null )
			try { is.close(); } catch (Exception ex) {}
		return json;
	}

	public final boolean scanStorageFiles() {
		File dir = Environment.getExternalStorageDirectory();
		// listFiles returns null when the directory can't be listed, so it is replaced by an empty
		// array and nothing is loaded.
		File[] files = dir.listFiles(new GfsFileFilter(this));
		if( files == null )
			files = new File[0];
		for( int i = 0, n = files.length; i < n; ++i )
			loadFile(files[i], false);
		return false;
	}

	public final boolean loadFile(File file, boolean selectDashboard) {
		JSONObject json = readJson(file);
		boolean res = false;
		if( json != null ) {
			// With selectDashboard set, only the first valid dashboard object is selected, by its
			// "name"; entries that are not objects are skipped.
			JSONArray arr = json.optJSONArray("dashboards");
			if( arr != null )
				for( int i = 0; i < arr.length(); ++i ) {
					JSONObject dbJson = arr.optJSONObject(i);
					if( dbJson != null ) {
						Dashboard dashboard = new Dashboard(dbJson, currentSource);
						LayoutManager.registerLayout(dashboard);
						if( selectDashboard ) {
							selectDashboard = false;
							LayoutManager.selectLayout(dbJson.optString("name"));
						}
					}
				}
			// Tile server definitions are read from every file that parsed, whether or not it held
			// dashboards.
			MapSource.loadFromJson(json.optJSONArray("tile_servers"));
			res = true;
		} else
			logger.log("File "+file.getName()+" has incorrect format");
		return res;
	}

	private JSONObject readJson(File jsonFile) {
		JSONObject json = null;
		InputStream is = null;
		ResourceSource src = null;
		try {
			// Names ending in .gfs are read as plain files; anything else, such as the .gfz names
			// the scan accepts, is opened as an archive through ZipKmlSource with "gfs".
			if (jsonFile.getName().endsWith(".gfs")) {
				src = new FileResource(jsonFile);
			} else {
				src = new ZipKmlSource(jsonFile, "gfs");
			}
			is = src.openStream();
			// Any failure while opening, reading or parsing leaves json null, which makes loadFile
			// log a format error and clears currentSource below.
			byte[] chunk = new byte[is.available()];
			if (is.read(chunk) > 0) {
				json = new JSONObject(new String(chunk));
			}
		} catch (Exception ex) {
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		if (json != null) {
			currentSource = src;
		} else {
			currentSource = null;
		}
		return json;
	}

	/**
	 * Loads maps json from application resources.
	 * @param res @nonnull Application resources
	 * @return @nullable map list in JSON format
	 */
	public static String loadMapsJson(Resources res) {
		// Returns the maps resource as text, or null when nothing is read or an exception occurs;
		// the stream is closed before the string is returned and in the exception path.
		InputStream is = null;
		try {
			is = res.openRawResource(R.raw.maps);
			byte[] chunk = new byte[is.available()];
			if( is.read(chunk) > 0 ) {
				is.close();
				return new String(chunk);
			}
		} catch (Exception ex) {
			if( is != null )
				try { is.close(); } catch (Exception ex2) {}
		}
		return null;
	}

	public final int getZoom() {
    return currentZoom;
  }

  public final int getMaxZoom() {
    return maxZoom;
  }

  public final int getMinZoom() {
    return minZoom;
  }

  public final boolean isLoaded() {
  	return loaded;
  }

  // iterates through all measurements
  public final void setZoom(int value) {
    // The upper bound is applied before the lower one, so when maxZoom is below minZoom the result
    // is minZoom: with the constructor's 1 and 0, any value ends up 1.
    if (value > maxZoom)
      value = maxZoom;
    if (value < minZoom)
      value = minZoom;

    currentZoom = value;

    // Each registered gauge is passed the clamped level through updateVisibility.
    for( Measurement m: Measurement.values() ) {
      ArrayList arr = gaugesFor(m, false);
      if( arr != null )
        for( Object obj: arr ) {
        	ReadoutGauge gauge = (ReadoutGauge)obj;
          if( gauge != null )
            gauge.updateVisibility(value);
        }
    }
  }
}
