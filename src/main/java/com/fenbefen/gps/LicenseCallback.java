/*
 * Receives a license check result for the activity and logs its code under the LICC tag; only the
 * denied result changes what the user sees.
 */
package com.fenbefen.gps;

import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * dontAllow shows the free-version notice; allow and applicationError only log the code they receive.
 */
final class LicenseCallback implements LicenseCheckerCallback {

    final MainActivity activity;

    LicenseCallback(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void dontAllow(int i) {
        Log.d("LICC", "don't with " + i);
        activity.showFreeNotice();
    }

    @Override
    public final void applicationError(int i) {
        Log.d("LICC", "error with " + i);
    }

    @Override
    public final void allow(int i) {
        Log.d("LICC", "allow with " + i);
    }

}
