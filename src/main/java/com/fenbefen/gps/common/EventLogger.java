/*
 * Sends a Flurry event under the given category, carrying exactly one key-value parameter.
 */
package com.fenbefen.gps.common;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class EventLogger 
{
	public static void logEvent(String category, String key, String value) 
	{
		HashMap map = new HashMap(1);
		map.put(key, value);
		FlurryAgent.logEvent(category, map);
	}
}
