package com.fenbefen.gps;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c;
import com.google.android.gms.ads.d;
import com.fenbefen.gps.free.R;

final class AdLoader implements Runnable {

    final MainActivity activity;

    AdLoader(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        // Builds a new AdView on every run and inserts it at child index 1 of main_plus_ads, so
        // the container must already have a first child.
        activity.adView = new AdView(activity);
        activity.adView.a("ca-app-pub-0000000000000000/0000000000");
        activity.adView.a(d.a);
        ViewGroup viewgroup = (ViewGroup) activity.findViewById(R.id.main_plus_ads);
        viewgroup.addView(activity.adView, 1);
        com.google.android.gms.ads.b_2 request = (new c()).a();
        activity.adView.a(request);
        viewgroup.requestLayout();
    }
}
