/*
 * Delayed Runnable that reads the activity from OfflineMapsClickListener's widget only when it
 * runs, and then opens the map list.
 */
package com.fenbefen.gps.ui;

/**
 * Posted by OfflineMapsClickListener; opens the map list through its widget's activity.
 */
final class ShowMapListTask implements Runnable {

    final OfflineMapsClickListener owner;

    ShowMapListTask(OfflineMapsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.widget.activity.showMapList();
    }

}
