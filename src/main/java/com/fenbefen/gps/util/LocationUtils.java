/*
 * Formats a location's altitude and coordinates as display strings, and reads and writes plain
 * clipboard text through the system service. Clipboard failures are reported to analytics and
 * shown as a toast instead of being thrown.
 */
package com.fenbefen.gps.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.gl.ToastUtil;

public final class LocationUtils
{
	public static String formatAltitude(Location loc)
	{
		// Subtracts the geoid height at this point from the fix's altitude, so 150 m with a geoid
		// height of 40 m gives 110 m, which is then scaled to the configured altitude unit and
		// rounded.
		double groundMeters = loc.getAltitude() - GPSService.getGeoidHeight(loc.getLatitude(), loc.getLongitude());
		return ""
			+ Math.round(Measurement.altitude.scaleToUnits(groundMeters)) + " "
			+ Measurement.altitude.getActualUnits();
	}
	
	public static String formatCoordinates(Location loc, String separator)
	{
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		// The hemisphere letter carries the sign, so both numbers are built from absolute values
		// in decimal degrees.
		return ""
			+ (lat < 0 ? "S " : "N ")
			+ Location.convert(GeoPoint.normalizeLongitude(Math.abs(lat)), Location.FORMAT_DEGREES)
			+ separator
			+ (lon < 0 ? "W " : "E ")
			+ Location.convert(GeoPoint.normalizeLongitude(Math.abs(lon)), Location.FORMAT_DEGREES);
	}
	
	public static CharSequence readClipboard()
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager)FidgetApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			return clipboard.getText();
		}
		catch (Exception e)
		{
			// The platform API level and release are logged with the error, and the caller gets
			// null.
			FlurryAgent.onError("clipboard_paste_failed", "API=" + Build.VERSION.SDK_INT + ":" + Build.VERSION.RELEASE, e);
			ToastUtil.showToast("Sorry,\nClipboard doesn't work on your device");
			return null;
		}
	}
	
	public static void writeClipboard(CharSequence text)
	{
		// Null or empty text leaves the clipboard unchanged.
		if (text == null || text.length() == 0)
			return;
		try
		{
			ClipboardManager clipboard = (ClipboardManager)FidgetApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		catch (Exception e)
		{
			FlurryAgent.onError("clipboard_paste_failed", "API=" + Build.VERSION.SDK_INT + ":" + Build.VERSION.RELEASE, e);
			ToastUtil.showToast("Sorry,\nClipboard doesn't work on your device");
		}
	}
}
