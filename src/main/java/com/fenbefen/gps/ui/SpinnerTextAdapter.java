/*
 * Shows string items as single text rows in settings spinners, using the same row layout as the
 * folder spinner.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbefen.gps.free.R;

final class SpinnerTextAdapter extends ObjectArrayAdapter {

    final SettingsWidget widget;

    SpinnerTextAdapter(SettingsWidget widget, String[] items) {
        super(items);
        this.widget = widget;
    }

    @Override
    public final View createView(int position, ViewGroup parent, boolean drop) {
        View root = widget.activity.getLayoutInflater().inflate(R.layout.spel_folder, parent, false);
        TextView text = (TextView) root.findViewById(R.id.text);
        // The items are the Strings passed to the constructor, so this cast holds.
        text.setText((CharSequence) getItem(position));
        // Only drop-down rows get the semi-black background.
        if (drop) {
            root.setBackgroundResource(R.color.black_semi);
        }
        return root;
    }
}
