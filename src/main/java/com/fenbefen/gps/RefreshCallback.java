package com.fenbefen.gps;

final class RefreshCallback implements Updatable {

    final MainActivity activity;

    RefreshCallback(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void update() {
        // Any update simply reruns the activity's satelliteUpdater on the calling thread.
        activity.satelliteUpdater.run();
    }

}
