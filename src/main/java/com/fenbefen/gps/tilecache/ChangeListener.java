/*
 * Callback that a BitmapSource calls from notifyListeners when its data changes.
 */
package com.fenbefen.gps.tilecache;

public interface ChangeListener
{

    public abstract void onChanged();
}
