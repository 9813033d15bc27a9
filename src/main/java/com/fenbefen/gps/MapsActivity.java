/*
 * Standalone screen listing offline maps. It builds a MapListFragment from the bundled maps JSON
 * and keeps download-complete and notification-click receivers registered for the activity's
 * lifetime.
 */
package com.fenbefen.gps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenbefen.gps.dashboard.DashboardManager;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.maps.MapListFragment;

public class MapsActivity extends FragmentActivity {

    DownloadManager downloadManager;
    BroadcastReceiver downloadCompleteReceiver = new MapsIdleReceiver(this);
    BroadcastReceiver downloadClickReceiver = new MapsStubReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        MapListFragment listFragment = new MapListFragment();
        Bundle args = new Bundle();
        // Uses the same JSON source as MainActivity.showMapList, passed as a string under the
        // "content" key.
        args.putString("content", DashboardManager.loadMapsJson(getResources()));
        listFragment.setArguments(args);

        // No back-stack entry, since the list is this activity's root content; Back leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, listFragment).commit();

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered here and unregistered in onDestroy as a pair; unregistering without a
        // matching register throws IllegalArgumentException.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadClickReceiver);
    }
}
