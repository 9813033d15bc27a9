package com.fenbefen.gps;

import android.view.WindowManager;

final class KeepScreenOn implements Runnable {

    final MainActivity activity;

    KeepScreenOn(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Sets the keep-screen-on flag, the same flag AllowScreenOff clears.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
