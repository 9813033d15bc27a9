package com.fenbefen.gps.common;

/**
 * Receives scroll, fling and long-press gestures, each carrying a pair of float coordinates.
 */
public interface CoordinateListener
{
    public abstract void onScroll(float dx, float dy);

    public abstract void onFling(float vx, float vy);

    public abstract void onLongPress(float x, float y);
}
