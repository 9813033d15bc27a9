package com.fenbefen.gps;

import com.flurry.android.FlurryAgent;

final class DrawerListener extends android.support.v4.widget.h {

    final MainActivity activity;

    DrawerListener(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void a() {
        FlurryAgent.logEvent("drawer opened");
    }

    @Override
    public final void a(int i) {
        // Settings are refreshed only when the argument is 1; a() just logs an analytics event.
        if (i == 1) {
            activity.settingsWidget.refresh();
        }
    }

}
