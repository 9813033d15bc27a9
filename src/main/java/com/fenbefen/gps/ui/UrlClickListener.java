/*
 * Opens a fixed URL with a view intent from the settings widget's context, then logs which
 * dashboard item was opened.
 */
package com.fenbefen.gps.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.dashboard.Dashboard;

final class UrlClickListener implements View.OnClickListener {

    final SettingsWidget widget;

    private final String url;
    private final Dashboard item;

    UrlClickListener(SettingsWidget widget, String url, Dashboard item) {
        this.widget = widget;
        this.url = url;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        try {
            // If parsing, starting the activity, or logging throws, the click ends quietly; the
            // event is logged only after the activity starts.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            widget.getContext().startActivity(i);
            FlurryAgent.logEvent("open_about " + item.getName());
        } catch (Exception e) {

        }
    }
}
