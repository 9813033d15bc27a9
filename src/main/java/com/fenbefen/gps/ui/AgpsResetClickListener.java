/*
 * Click handler for a settings-widget button that asks the running GPSService to refresh.
 */
package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.GPSService;

final class AgpsResetClickListener implements View.OnClickListener {
    final SettingsWidget widget;

    AgpsResetClickListener(SettingsWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View v) {
        // Looked up on each click, so the handler sees the service as it is now, not as it was
        // when the widget was built.
        GPSService service = GPSService.getInstance();
        // With no running service instance, the activity shows the GPS-off toast instead.
        if (service != null) {
            service.refresh();
        } else {
            widget.activity.showGpsOffToast();
        }
    }
}
