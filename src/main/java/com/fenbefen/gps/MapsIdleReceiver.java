/*
 * Broadcast receiver bound to MapsActivity whose onReceive is empty, so any broadcast it gets has
 * no effect.
 */
package com.fenbefen.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MapsIdleReceiver extends BroadcastReceiver {
	final MapsActivity activity;

	MapsIdleReceiver(MapsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
    }
}
