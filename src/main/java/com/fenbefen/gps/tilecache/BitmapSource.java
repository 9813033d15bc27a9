/*
 * Base for tile bitmap providers: subclasses hand out a bitmap per tile and priority and take it
 * back through releaseBitmap, and notifyListeners tells each registered ChangeListener, in order,
 * that data changed.
 */
package com.fenbefen.gps.tilecache;

import android.graphics.Bitmap;

import java.util.ArrayList;

public abstract class BitmapSource {
	
    ArrayList listeners;
    
    public BitmapSource()
    {
        listeners = new ArrayList();
    }

    public abstract Bitmap getBitmap(int x, int y, int zoom, int priority);

    public abstract void releaseBitmap(Bitmap bitmap);

    public final synchronized void addListener(ChangeListener changelistener)
    {
        listeners.add(changelistener);
    }

    public final synchronized void notifyListeners()
    {
        for(int i = 0; i < listeners.size(); i++)
            ((ChangeListener)listeners.get(i)).onChanged();

    }
}
