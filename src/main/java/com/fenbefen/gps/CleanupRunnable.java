package com.fenbefen.gps;

final class CleanupRunnable implements Runnable {

    final MainActivity activity;

    CleanupRunnable(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Static cleanup; the stored activity is never used here.
        activity.closeDrawer();
    }
}
