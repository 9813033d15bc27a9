/*
 * Keeps the widget's create button in step with its text: after every edit it calls
 * updateCreateButton(), and the before and during callbacks do nothing.
 */
package com.fenbefen.gps.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class AddWaypointTextWatcher implements TextWatcher {
    final AddWaypointWidget widget;

    AddWaypointTextWatcher (AddWaypointWidget widget) {
        this.widget = widget;
    }
    
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {}

    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}

    public final void afterTextChanged(Editable s) {
        widget.updateCreateButton ();
    }
}
