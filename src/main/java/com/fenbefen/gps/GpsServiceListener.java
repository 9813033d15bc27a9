/*
 * Callback that receives a GPSService instance; WidgetProvider implements it to refresh its
 * widgets.
 */
package com.fenbefen.gps;

public interface GpsServiceListener {
	public void onServiceChanged(GPSService service);
}
