/*
 * Forwards battery broadcasts to the dashboard by writing each intent's integer "level" extra as
 * the battery measurement through the activity's renderer.
 */
package com.fenbefen.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenbefen.gps.common.Measurement;

final class BatteryLevelReceiver extends BroadcastReceiver {
	final MainActivity activity;

	BatteryLevelReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void onReceive(Context context, Intent intent) {
    	// If the "level" extra is missing, this reads 0, so the gauge shows 0 instead of keeping
    	// its previous value.
    	int level = intent.getIntExtra("level", 0);
		activity.glView.getRenderer().getDashboardManager().setIntValue(level, Measurement.battery);
    }
}
