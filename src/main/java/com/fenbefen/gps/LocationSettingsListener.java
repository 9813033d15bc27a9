/*
 * Button handler for the GPS-off dialog: it opens the system location-source settings and then
 * dismisses the dialog. It reaches the activity through the prompt and that prompt's service
 * connection.
 */
package com.fenbefen.gps;

import android.content.Intent;
import android.provider.Settings;

import com.fenbefen.gps.ui.BaseDialog;
import com.fenbefen.gps.ui.DialogButtonCallback;

final class LocationSettingsListener implements DialogButtonCallback {
	final LocationSettingsPrompt parent;

	LocationSettingsListener(LocationSettingsPrompt parent) {
		this.parent = parent;
	}

	@Override
	public final void onButtonClick(BaseDialog dialog) {
        parent.parent.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }
}
