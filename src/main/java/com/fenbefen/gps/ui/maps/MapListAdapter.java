/*
 * Adapter over the JSON entries a MapListFragment loaded. Each row is the platform's two-line list
 * item, with the name on top and the fragment's getState below. A state change shows once the list
 * redraws its rows.
 */
package com.fenbefen.gps.ui.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbefen.gps.ui.ObjectArrayAdapter;

import org.json.JSONObject;

/**
 * One row per map or group: its name, and below it the state the fragment gives.
 */
final class MapListAdapter extends ObjectArrayAdapter {

    final MapListFragment fragment;

    MapListAdapter(MapListFragment fragment, JSONObject[] maps) {
        super(maps);
        this.fragment = fragment;
    }

    @Override
    public final View createView(int position, ViewGroup parent, boolean drop) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        // The row is inflated anew on every call. A missing name leaves the first line blank.
        JSONObject map = (JSONObject) getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(map.optString("name"));
        ((TextView) row.findViewById(android.R.id.text2)).setText(fragment.getState(map));
        return row;
    }
}
