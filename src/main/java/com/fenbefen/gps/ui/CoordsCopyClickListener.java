/*
 * Copies the text of a coords TextView, found inside the clicked view, to the clipboard.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.widget.TextView;

import com.fenbefen.gps.free.R;
import com.fenbefen.gps.util.LocationUtils;

final class CoordsCopyClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        TextView v = (TextView) view.findViewById(R.id.coords);
        // When the clicked view holds no coords child, the click does nothing.
        if (v != null) {
            LocationUtils.writeClipboard(v.getText());
        }
    }
}
