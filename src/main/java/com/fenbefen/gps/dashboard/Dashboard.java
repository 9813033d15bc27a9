/*
 * Holds one dashboard definition: its JSON, the ResourceSource it was read from, and the name
 * taken from the JSON's "name" key, which is empty when the key is absent.
 */
package com.fenbefen.gps.dashboard;

import com.fenbefen.gps.format.ResourceSource;

import org.json.JSONObject;

public final class Dashboard {
	JSONObject json;
	ResourceSource source;
	String name;

	public Dashboard(JSONObject json, ResourceSource source) {
		this.json = json;
		this.source = source;
		this.name = json.optString("name");
	}

	public final JSONObject getJson() {
		return json;
	}

	public final String getName() {
		return name;
	}
}
