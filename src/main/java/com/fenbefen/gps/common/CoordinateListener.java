package com.fenbefen.gps.common;

/**
 * Receives three separate callbacks, each carrying a pair of float coordinates.
 */
public interface CoordinateListener
{
    public abstract void onFirst(float f, float f1);

    public abstract void onSecond(float f, float f1);

    public abstract void onThird(float f, float f1);
}
