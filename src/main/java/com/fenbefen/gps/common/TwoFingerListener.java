/*
 * Receives detector callbacks: onScaleBegin's result starts the gesture, and onScale returning
 * true moves the start event forward.
 */
package com.fenbefen.gps.common;

public interface TwoFingerListener {
    boolean onScaleBegin(TwoFingerGestureDetector detector);

    boolean onScale(TwoFingerGestureDetector detector);

    void onScaleEnd();
}
