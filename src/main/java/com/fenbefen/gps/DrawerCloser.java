/*
 * Keeps the activity it was built with, so closing that activity's drawer can be queued and done
 * later, when a handler or view runs it.
 */
package com.fenbefen.gps;

final class DrawerCloser implements Runnable {

    final MainActivity activity;

    DrawerCloser(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Closes the stored activity's drawer.
        activity.closeDrawer();
    }
}
