/*
 * Spinner adapter for the export format names: each row inflates the spel_folder layout and puts
 * the item's text in it, and drop-down rows get a semi-black background.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbefen.gps.free.R;

final class ExportFormatAdapter extends ObjectArrayAdapter {
    final ExportDialog dialog;

    ExportFormatAdapter (ExportDialog dialog, String[] arr) {
        super(arr);
        this.dialog = dialog;
    }
    
    public final View createView (int position, ViewGroup parent, boolean dropDown) {
        // Each call inflates a fresh view, not attached to the parent; createView itself reuses no
        // earlier row.
        View view = dialog.getLayoutInflater ().inflate (R.layout.spel_folder, parent, false);
        TextView text = (TextView) view.findViewById (R.id.text);
        // The items are the format strings passed to the constructor, so the cast to CharSequence
        // holds.
        text.setText ((CharSequence) getItem (position));
        if (dropDown) {
            view.setBackgroundResource (R.color.black_semi);
        }
        return view;
    }
}
