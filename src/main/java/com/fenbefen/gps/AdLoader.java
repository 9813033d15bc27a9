/*
 * Creates a banner ad view, stores it in activity.adView, inserts it into the main_plus_ads
 * container, requests an ad and asks the container to lay out again. Because it adds a view to the
 * window's hierarchy, it has to run on the UI thread.
 */
package com.fenbefen.gps;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenbefen.gps.free.R;

final class AdLoader implements Runnable {

    final MainActivity activity;

    AdLoader(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        activity.adView = new AdView(activity);
        activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        activity.adView.setAdSize(AdSize.BANNER);
        ViewGroup viewgroup = activity.findViewById(R.id.main_plus_ads);
        // Index 1 puts the banner right after the container's first child, so the container must
        // already hold at least one child.
        viewgroup.addView(activity.adView, 1);
        AdRequest request = new AdRequest.Builder().build();
        activity.adView.loadAd(request);
        viewgroup.requestLayout();
    }
}
