/*
 * Tracks whether the network can be used. More than twenty failures mark it unavailable, and a
 * retry posted to the main thread after 15 s re-reads connectivity and resets the failure count.
 * retryPending keeps at most one retry posted, and isAvailable also schedules one whenever it
 * reports the network unavailable.
 */
package com.fenbefen.gps.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenbefen.gps.FidgetApplication;

public final class NetworkMonitor
{

    public NetworkMonitor(Context context)
    {
        retryTask = new RetryTask(this);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        available = true;
        refreshConnectivity();
    }

    final void refreshConnectivity()
    {
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        connected = networkinfo != null && networkinfo.isConnectedOrConnecting();
        available = connected;
        failureCount = 0;
        MapRenderer maprenderer = FidgetApplication.getActiveMapView();
        if(maprenderer != null)
            maprenderer.getOverlay().onNetworkChanged();
    }

    final synchronized void scheduleRetry()
    {
        if(!retryPending)
        {
            retryPending = true;
            FidgetApplication.postToMainThreadDelayed(retryTask, 15000);
        }
    }

    public final boolean isAvailable()
    {
        if(available)
            return true;
        scheduleRetry();
        return false;
    }

    public final boolean isConnected()
    {
        return connected;
    }

    /**
     * The 21st failure since the last refresh is the first to set available to false. Each later
     * failure calls scheduleRetry, which posts nothing while a retry is pending.
     */
    public final void recordFailure()
    {
        failureCount = 1 + failureCount;
        if(failureCount > 20)
        {
            available = false;
            scheduleRetry();
        }
    }

    final ConnectivityManager connectivityManager;
    boolean available;
    boolean connected;
    volatile int failureCount;
    volatile boolean retryPending;
    Runnable retryTask;
}
