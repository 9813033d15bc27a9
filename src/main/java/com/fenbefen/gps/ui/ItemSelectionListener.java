/*
 * Applies the dashboard layout picked in the settings spinner, then asks for a redraw.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.widget.AdapterView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.dashboard.LayoutManager;
import com.fenbefen.gps.gl.RenderQuality;

final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

    final SettingsWidget widget;

    ItemSelectionListener(SettingsWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The layout name comes from the widget's dashAdapter at this position, not from the
        // parent view passed in.
        String item = (String) widget.dashAdapter.getItem(position);
        LayoutManager.selectLayout(item);
        // The tile loader may be null; the layout is still selected and only the render request is
        // skipped.
        TileLoader s = FidgetApplication.getTileLoader();
        if (s != null) {
            s.requestRender(RenderQuality.GENERIC, false);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // nothing
    }
}
