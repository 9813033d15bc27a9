/*
 * Broadcast receiver bound to MainActivity whose onReceive is empty, so any broadcast it gets has
 * no effect.
 */
package com.fenbefen.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class IdleReceiver extends BroadcastReceiver {
	final MainActivity activity;

	IdleReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
    }
}
