/*
 * Posted by NetworkMonitor: clears the pending flag, re-checks connectivity, and posts itself
 * again while the network stays unavailable and an activity is visible.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.FidgetApplication;

final class RetryTask
    implements Runnable
{

    @Override
    public final void run()
    {
        synchronized(monitor)
        {
            monitor.retryPending = false;
        }
        monitor.refreshConnectivity();
        if(!monitor.available && FidgetApplication.getCurrentActivity() != null)
            monitor.scheduleRetry();
    }

    final NetworkMonitor monitor;

    RetryTask(NetworkMonitor networkmonitor)
    {
        monitor = networkmonitor;
    }
}
