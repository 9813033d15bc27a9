package com.fenbefen.gps;

final class AllowScreenOff implements Runnable {

    final MainActivity activity;

    AllowScreenOff(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Clears window flag 128, the flag set by KeepScreenOn.
        activity.getWindow().clearFlags(128);
    }
}
