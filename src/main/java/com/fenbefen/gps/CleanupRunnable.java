package com.fenbefen.gps;

final class CleanupRunnable implements Runnable {

    final MainActivity activity;

    CleanupRunnable(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Closes the stored activity's drawer.
        activity.closeDrawer();
    }
}
