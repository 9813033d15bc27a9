package com.fenbefen.gps.ui;

import android.view.MotionEvent;

public interface GestureListener {

    /**
     * Notified when a tap occurs with the down {@link MotionEvent} that triggered it. This will be triggered
     * immediately for every down event. All other events should be ignored.
     */
    boolean onDown(MotionEvent e);

    /**
     * Distances are last position minus current, in pixels, since the previous scroll or the down.
     */
    boolean onScroll(float distanceX, float distanceY);

    boolean onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    /**
     * Velocities are in pixels per second.
     */
    boolean onFling(float velocityX, float velocityY);

}
