package com.fenbefen.gps;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.flurry.android.FlurryAgent;

final class DrawerListener extends DrawerLayout.SimpleDrawerListener {

    final MainActivity activity;

    DrawerListener(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        FlurryAgent.logEvent("drawer opened");
    }

    @Override
    public final void onDrawerStateChanged(int i) {
        // Settings are refreshed only when the argument is 1; onDrawerOpened just logs an
        // analytics event.
        if (i == 1) {
            activity.settingsWidget.refresh();
        }
    }

}
