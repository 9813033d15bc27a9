package com.fenbefen.gps.ui;

/**
 * Posted by DelayedRefreshClickListener; opens the map list through its widget's activity.
 */
final class DelayedRefreshTask implements Runnable {

    final DelayedRefreshClickListener owner;

    DelayedRefreshTask(DelayedRefreshClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.widget.activity.showMapList();
    }

}
