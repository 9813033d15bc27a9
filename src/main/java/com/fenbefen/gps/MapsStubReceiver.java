/*
 * Broadcast receiver bound to MapsActivity whose onReceive is empty, so any broadcast it gets has
 * no effect.
 */
package com.fenbefen.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MapsStubReceiver extends BroadcastReceiver {
	final MapsActivity activity;

	MapsStubReceiver(MapsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
    }
}
