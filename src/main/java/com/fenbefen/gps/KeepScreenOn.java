package com.fenbefen.gps;

final class KeepScreenOn implements Runnable {

    final MainActivity activity;

    KeepScreenOn(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Sets window flag 128, the same flag AllowScreenOff clears.
        activity.getWindow().addFlags(128);
    }
}
