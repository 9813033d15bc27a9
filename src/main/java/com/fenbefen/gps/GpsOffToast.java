/*
 * Runnable that shows a long toast telling the user to switch GPS on before using the function.
 */
package com.fenbefen.gps;

import android.widget.Toast;

final class GpsOffToast implements Runnable {

    final MainActivity activity;

    GpsOffToast(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, "Please go turn on GPS first to use this function", Toast.LENGTH_LONG).show();
    }
}
