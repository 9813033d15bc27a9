/*
 * Runnable that calls refreshOverlay on the activity it was built with, on whichever thread runs
 * it.
 */
package com.fenbefen.gps;

final class ActivityRefresher implements Runnable {

    final MainActivity activity;

    ActivityRefresher(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        activity.refreshOverlay();
    }
}
