/*
 * Click handler in the settings widget. It closes the activity's drawer and then schedules
 * ShowMapListTask, which reaches the activity again through this listener's widget field.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.FidgetApplication;

final class OfflineMapsClickListener implements android.view.View.OnClickListener {

    final SettingsWidget widget;

    OfflineMapsClickListener(SettingsWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View v) {
        widget.activity.closeDrawer();
        // The map list opens 300 ms later on the main thread, after the drawer is asked to close.
        FidgetApplication.postToMainThreadDelayed(new ShowMapListTask(this), 300);
    }
}
