package com.fenbefen.gps.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the detector's timed messages on the thread whose looper created it. Any code other than 1
 * to 3 throws.
 */
final class GestureHandler extends Handler {

    final TouchGestureDetector detector;

    GestureHandler(TouchGestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: // SHOW_PRESS

                break;
            case 2: // LONG_PRESS
                detector.handler.removeMessages(3); // TAP
                detector.tapTimedOut = false;
                // A long press is sent only if there was no move or second pointer. inLongPress then
                // stops further moves from scrolling.
                if (!detector.scrolling) {
                    detector.inLongPress = true;
                    detector.listener.onLongPress(detector.currentDown);
                }
                break;
            case 3: // TAP_TIMEOUT
                if (detector.doubleTapListener != null) {
                    if (detector.down) {
                        detector.tapTimedOut = true;
                    }
                }
                break;
            default:
                throw new RuntimeException("Unknown message " + msg);
        }
    }
}
