package com.fenbefen.gps.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base adapter over a fixed array. Item ids are positions, and convertView is never reused, so
 * every call builds a new view.
 */
public abstract class ObjectArrayAdapter extends BaseAdapter {

    final Object[] items;

    /**
     * Create an adapter over the given items.
     */
    public ObjectArrayAdapter(Object[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent, false);
    }

    /**
     * Create the view for the item at the specified position; drop is true for drop-down views.
     */
    public abstract View createView(int position, ViewGroup parent, boolean drop);

    /**
     * Returns the index of the given item, or -1 if it is null or not present.
     */
    public final int indexOf(Object item) {
        // Uses equals, so with duplicates the first match wins. A null entry in the array never
        // matches.
        if (item != null) {
            for (int i = 0; i < items.length; i++) {
                if (item.equals(items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
