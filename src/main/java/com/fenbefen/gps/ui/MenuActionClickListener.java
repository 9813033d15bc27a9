package com.fenbefen.gps.ui;

import android.view.View;

import com.fenbefen.gps.gl.SwipeDirection;

final class MenuActionClickListener implements View.OnClickListener {

    final SettingsWidget widget;

    private final int position;
    private final SwipeDirection entry;

    MenuActionClickListener(SettingsWidget widget, int position, SwipeDirection entry) {
        this.widget = widget;
        this.position = position;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        // Closes the drawer, then switches the renderer's state machine to the stored position,
        // swiping in the stored direction.
        widget.activity.closeDrawer();
        widget.activity.getGLView().getRenderer().getStateMachine().switchToView(position, entry);
    }
}
