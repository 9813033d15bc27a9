package com.fenbefen.gps.ui;

/**
 * The listener that is used to notify when a double-tap occurs.
 */
public interface DoubleTapListener {

    /**
     * Notified when a double-tap occurs.
     */
    boolean onDoubleTap();

    /**
     * Notified when an event within a double-tap gesture occurs, including the down, move, and up events.
     */
    boolean onDoubleTapEvent();
}
