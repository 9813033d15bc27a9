/*
 * Builds its entries once in onCreate and afterwards only refreshes their states. While resumed
 * under MainActivity, it registers as a listener and asks for a download update. Each onDataLoaded
 * swaps in the new progress map and redraws the rows, and MapListAdapter calls getState for each
 * row. Taps go back to MainActivity: showContent for groups, downloadMap for maps whose state is
 * "download".
 */
package com.fenbefen.gps.ui.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenbefen.gps.DataLoadCallback;
import com.fenbefen.gps.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the entries of the "content" argument, a JSON array, by "name". An entry holding its own
 * "content" array is a group and opens in a new list; any other entry is a map, shown as installed,
 * as its download percentage or as ready to download, and a tap on a map not yet there downloads
 * it. Progress comes from MainActivity, for which this list is a DataLoadCallback.
 */
public class MapListFragment extends ListFragment implements DataLoadCallback {

    JSONObject[] maps;
    /**
     * Empty until the first report, so at first every map shows as installed or download.
     */
    HashMap progressMap = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or malformed array lists nothing.
        try {
            // One entry that is not a JSON object also throws, and then the whole list is empty,
            // not just that row.
            JSONArray content = new JSONArray(getArguments().getString("content"));
            maps = new JSONObject[content.length()];
            for (int i = 0; i < maps.length; i++)
                maps[i] = content.getJSONObject(i);
        } catch (Exception ex) {
            maps = new JSONObject[0];
        }
        setListAdapter(new MapListAdapter(this, maps));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opaque, so a list opened on top hides the one below it.
        view.setBackgroundColor(Color.BLACK);
    }

    // Only MainActivity downloads maps and reports their progress; MapsActivity just lists them.
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause keeps updates to the time the list is in front.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addListener(this);
            ((MainActivity) getActivity()).updateDownloads();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).removeListener(this);
    }

    /**
     * objectMap holds the percentage of each running download by its URL.
     */
    @Override
    public void onDataLoaded(HashMap objectMap, ArrayList waypoints) {
        // The reference is stored as given, and each row's state is recomputed when it is rebuilt.
        progressMap = objectMap;
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!(getActivity() instanceof MainActivity))
            return;
        MainActivity activity = (MainActivity) getActivity();
        JSONObject map = maps[position];
        JSONArray group = map.optJSONArray("content");
        // A map that is installed or downloading has another state, so a tap on it does nothing.
        if (group != null)
            activity.showContent(group);
        else if ("download".equals(getState(map)))
            activity.downloadMap(map);
    }

    /**
     * "NN%" while the map downloads, "installed" once its file is in the maps folder that
     * MainActivity.downloadMap writes to, else "download". A group has no state.
     */
    final String getState(JSONObject map) {
        if (map.has("content"))
            return "";
        Float progress = (Float) progressMap.get(map.optString("url"));
        // The percentage is rounded to a whole number, so 42.6 shows as "43%".
        if (progress != null)
            return Math.round(progress.floatValue()) + "%";
        // Checked on every call, so a file that appears or is deleted shows on the next redraw, at
        // the cost of a storage check per row built.
        File file = new File(Environment.getExternalStoragePublicDirectory("com.fenbefen.gps/maps"), MainActivity.fileNameFromUrl(map));
        return file.exists() ? "installed" : "download";
    }
}
