/*
 * Checks a first launch of the free build with no network. The network is set to none and download
 * failures are recorded before the app starts. The test then expects the drawer to be open, an
 * AdView beside the main content, the bound service to be the GPSService singleton, and a toast
 * that reports no Internet connection.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbefen.gps.free.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the launcher start of the free build. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithDrawerFreeNoticeServiceAndOfflineToast() {
		// No network: the failed downloads mark it unavailable, as they do on a phone.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// z runs from 0 to 20 inclusive, so 21 failures are already counted when the app starts.
		for (int z = 0; z <= 20; z++) FidgetApplication.getDataManager().recordFailure();
		AppHost host = AppHost.start();
		MainActivity activity = host.activity;

		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.main_plus_ads);
		// Index 1 means the ad view comes after the main content in that layout.
		assertTrue(ads.getChildAt(1) instanceof AdView);
		assertNotNull(activity.gpsService);
		// The binder bound by the activity leads to the same object that the static accessor
		// returns.
		assertEquals(GPSService.getInstance(), activity.gpsService);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text);
		assertTrue(toast.getText().toString().startsWith("No Internet connection"));
	}
}
