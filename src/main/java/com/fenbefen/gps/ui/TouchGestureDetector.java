package com.fenbefen.gps.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects scroll, fling, long-press and double-tap gestures from supplied {@link MotionEvent}s.
 */
public final class TouchGestureDetector {

    /**
     * Message codes: 1 show press, 2 long press, 3 tap timeout, as handled in GestureHandler.
     */
    final GestureHandler handler = new GestureHandler(this);
    DoubleTapListener doubleTapListener;
    final GestureListener listener;
    /**
     * Slop values are kept squared so distances compare without a square root; a touch slop of 8
     * gives 64.
     */
    private int touchSlopSquare;
    private int doubleTapSlopSquare;
    private int doubleTapCancelSquare;
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private boolean longpressEnabled;
    /**
     * True when the user is still touching for the second tap (down, move, and up events). Can only be true if there
     * is a doubleTapListener.
     */
    private boolean doubleTapping;
    /**
     * Whether the pointer has moved or a second pointer went down during the current gesture.
     */
    boolean scrolling;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Determines speed during touch scrolling.
     */
    private VelocityTracker velocityTracker;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    /**
     * True while the touch has stayed within the touch slop of the down position.
     */
    private boolean tapCandidate;
    /**
     * True while the touch has stayed within the region that still allows a double tap.
     */
    private boolean doubleTapPending;
    /**
     * True once a long press has been dispatched for the current gesture.
     */
    boolean inLongPress;
    /**
     * True if the tap timeout elapsed while the user was still touching.
     */
    boolean tapTimedOut;
    /**
     * True if the initial down event occurred and we know the user is touching.
     */
    boolean down;

    private MotionEvent previousUp;
    MotionEvent currentDown;

    /**
     * Creates a GestureDetector with the supplied listener.
     */
    public TouchGestureDetector(Context context, GestureListener listener) {
        // A null listener fails this instanceof test and then throws below.
        if (listener instanceof DoubleTapListener) {
            setOnDoubleTapListener((DoubleTapListener) listener);
        }
        this.listener = listener;
        if (this.listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        this.longpressEnabled = true;
        int touchSlop;
        int doubleTapSlop;
        int doubleTapCancel;
        // Without a context, unscaled defaults are used, double-tap slop is 200 and the cancel
        // radius equals the touch slop. With a context, the cancel radius is a fixed 100.
        if (context == null) {
            touchSlop = ViewConfiguration.getTouchSlop();
            doubleTapCancel = touchSlop;
            doubleTapSlop = 200;
            minimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            maximumFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
            doubleTapCancel = 100;
            doubleTapSlop = vc.getScaledDoubleTapSlop();
            minimumFlingVelocity = vc.getScaledMinimumFlingVelocity();
            maximumFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapCancelSquare = doubleTapCancel * doubleTapCancel;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    @SuppressWarnings("fallthrough")
    public final boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Created on the first event and released on up or cancel, so each gesture starts with a
        // new tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        // On pointer-up the lifting pointer is left out, so the focal point covers only the
        // pointers that stay down.
        boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) {
                continue;
            }
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // Three pointers with one lifting divide by 2. A pointer-up always has at least two
        // pointers, so div is never zero.
        int div = pointerUp ? count - 1 : count;
        float focusX = sumX / div;
        float focusY = sumY / div;

        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) {
            // A second pointer ends any tap, double tap or long press and marks the gesture as
            // scrolling.
            case MotionEvent.ACTION_POINTER_DOWN:
                downX = focusX;
                lastX = focusX;
                downY = focusY;
                lastY = focusY;
                // Cancel long press and taps
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);
                doubleTapping = false;
                tapCandidate = false;
                doubleTapPending = false;
                tapTimedOut = false;
                if (inLongPress) {
                    inLongPress = false;
                }
                scrolling = true;
                break;

            // Reset down and last to the new focus so the next move does not jump by the focal
            // shift.
            case MotionEvent.ACTION_POINTER_UP:
                downX = focusX;
                lastX = focusX;
                downY = focusY;
                lastY = focusY;

                // Check the dot product of current velocities.
                // If the pointer that left was opposing another velocity vector, clear.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                int upIndex = ev.getActionIndex();
                int id1 = ev.getPointerId(upIndex);
                float x1 = velocityTracker.getXVelocity(id1);
                float y1 = velocityTracker.getYVelocity(id1);
                // A remaining pointer moving against the lifted one, e.g. (100,0)·(-50,0) = -5000,
                // clears velocity so the release does not read as a fling.
                for (int i = 0; i < count; i++) {
                    if (i == upIndex) {
                        continue;
                    }
                    int id2 = ev.getPointerId(i);
                    float x = x1 * velocityTracker.getXVelocity(id2);
                    float y = y1 * velocityTracker.getYVelocity(id2);
                    float dot = x + y;
                    if (dot < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // A pending message 3 means the previous up was recent. It is removed either way
                // and posted again only for a first tap.
                if (doubleTapListener != null) {
                    boolean hadTapMessage = handler.hasMessages(3);
                    if (hadTapMessage) {
                        handler.removeMessages(3);
                    }
                    if (currentDown != null && previousUp != null && hadTapMessage
                            && isConsideredDoubleTap(currentDown, previousUp, ev)) {
                        // This is a second tap
                        doubleTapping = true;
                        handled |= doubleTapListener.onDoubleTap();
                        handled |= doubleTapListener.onDoubleTapEvent();
                    } else {
                        // This is a first tap
                        handler.sendEmptyMessageDelayed(3, doubleTapTimeout);
                    }
                }

                downX = focusX;
                lastX = focusX;
                downY = focusY;
                lastY = focusY;
                if (currentDown != null) {
                    currentDown.recycle();
                }
                // Keep a copy, since ev may be reused after this call; the old copy is recycled
                // first.
                currentDown = MotionEvent.obtain(ev);
                tapCandidate = true;
                doubleTapPending = true;
                down = true;
                inLongPress = false;
                tapTimedOut = false;

                // Long press fires at down time plus tap timeout plus 2600 ms.
                if (longpressEnabled) {
                    handler.removeMessages(2); // just in case
                    handler.sendEmptyMessageAtTime(2, currentDown.getDownTime() + tapTimeout + MY_LONGPRESS_TIMEOUT);
                }
                handler.sendEmptyMessageAtTime(1, currentDown.getDownTime() + tapTimeout);
                handled |= listener.onDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                // Ignore moves once a long press has been dispatched
                if (inLongPress) {
                    break;
                }

                // Deltas are last minus current, so a finger moving right gives a negative
                // distanceX. After the slop, moves under one pixel on both axes are held back
                // because last stays put until a scroll is sent.
                float dX = lastX - focusX;
                float dY = lastY - focusY;
                if (doubleTapping) {
                    // Consume move events in double-tap mode. Skip onScroll.
                    handled |= doubleTapListener.onDoubleTapEvent();
                } else if (tapCandidate) {
                    // Only consider switching to scroll mode if past touch slop.
                    int dx = (int) (focusX - downX);
                    int dy = (int) (focusY - downY);
                    // dx 3, dy 4 gives 25, inside a touch slop of 8 (64).
                    int distance = (dx * dx) + (dy * dy);
                    if (distance > touchSlopSquare) {
                        // Crossing the slop ends tap recognition and cancels all pending tap and
                        // press messages.
                        handled = listener.onScroll(dX, dY);
                        // Lose recognition if we drift further.
                        lastX = focusX;
                        lastY = focusY;
                        tapCandidate = false;
                        handler.removeMessages(3);
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                    }
                    // Cancel taps if we've moved enough that a second tap is
                    // out of the question.
                    if (distance > doubleTapCancelSquare) {
                        // This radius is checked apart from the touch slop. A move can rule out a
                        // double tap without starting a scroll, or the reverse.
                        doubleTapPending = false;
                    }
                } else if (Math.abs(dX) >= 1 || Math.abs(dY) >= 1) {
                    // Continue firing scroll events as the pointer moves.
                    handled = listener.onScroll(dX, dY);
                    lastX = focusX;
                    lastY = focusY;
                }
                break;

            case MotionEvent.ACTION_UP:
                down = false;
                // The copy becomes previousUp for the next double-tap check.
                MotionEvent currentUp = MotionEvent.obtain(ev);
                if (doubleTapping) {
                    // Finish off any double-tap handling.
                    handled |= doubleTapListener.onDoubleTapEvent();
                } else if (inLongPress) {
                    // A long press was dispatched; end it.
                    handler.removeMessages(3);
                    inLongPress = false;
                } else if (tapCandidate) {
                    // Fire a tap.
                    handled = listener.onSingleTapUp(ev);
                } else {
                    // These are the fling detection heuristics.
                    VelocityTracker tracker = velocityTracker;
                    // Uses the first pointer's velocity in pixels per second, capped at the
                    // maximum. Either axis above the minimum fires a fling.
                    int pointerId = ev.getPointerId(0);
                    tracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    float velocityY = tracker.getYVelocity(pointerId);
                    float velocityX = tracker.getXVelocity(pointerId);
                    if (Math.abs(velocityY) > minimumFlingVelocity || Math.abs(velocityX) > minimumFlingVelocity) {
                        handled = listener.onFling(velocityX, velocityY);
                    }
                }
                if (previousUp != null) {
                    previousUp.recycle();
                }
                // Hold the event we obtained above - listeners may have changed
                // the original. Previous up holds onto it.
                previousUp = currentUp;
                if (velocityTracker != null) {
                    // This may have been cleared when we called out to the
                    // application above.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                doubleTapping = false;
                tapTimedOut = false;
                handler.removeMessages(1);
                handler.removeMessages(2);
                scrolling = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);
                // Never null here, since every event obtains a tracker at the top.
                velocityTracker.recycle();
                velocityTracker = null;
                doubleTapping = false;
                down = false;
                tapCandidate = false;
                doubleTapPending = false;
                tapTimedOut = false;
                if (inLongPress) {
                    inLongPress = false;
                }
                break;
        }
        return handled;
    }

    /**
     * Sets the double tap listener for the detector.
     */
    private void setOnDoubleTapListener(DoubleTapListener onDoubleTapListener) {
        this.doubleTapListener = onDoubleTapListener;
    }

    /**
     * Whether the second down event is close enough in time and place to the first tap to form a double tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        // A double tap needs three things: the first touch stayed within the cancel radius, the
        // second down comes 40 ms to doubleTapTimeout after the first up, and it lands within the
        // double-tap slop of the first down.
        if (!doubleTapPending) {
            return false;
        }
        long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > doubleTapTimeout || deltaTime < 40L) {
            return false;
        }
        // Coordinates are truncated to ints before the distance check.
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare;
    }

    /**
     * The longpress timeout is the tap timeout plus this value.
     */
    private static final long MY_LONGPRESS_TIMEOUT = 2600L;
}
