/*
 * Runnable that lets the display sleep again by clearing the window's keep-screen-on flag; window
 * flags belong on the UI thread.
 */
package com.fenbefen.gps;

import android.view.WindowManager;

final class AllowScreenOff implements Runnable {

    final MainActivity activity;

    AllowScreenOff(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Clears the keep-screen-on flag set by KeepScreenOn.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
