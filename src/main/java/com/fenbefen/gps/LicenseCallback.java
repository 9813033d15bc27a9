package com.fenbefen.gps;

import android.util.Log;

/**
 * b shows the free-version notice; a and c only log the code they receive.
 */
final class LicenseCallback implements com.google.android.a.a.m {

    final MainActivity activity;

    LicenseCallback(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void b(int i) {
        Log.d("LICC", "don't with " + i);
        activity.showFreeNotice();
    }

    @Override
    public final void c(int i) {
        Log.d("LICC", "error with " + i);
    }

    @Override
    public final void a(int i) {
        Log.d("LICC", "allow with " + i);
    }

}
