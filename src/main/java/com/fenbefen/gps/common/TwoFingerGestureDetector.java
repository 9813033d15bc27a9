/*
 * Turns raw multi-touch events into a two-finger pinch and rotate gesture reported to a
 * TwoFingerListener. When a second pointer goes down, the event is copied as the start event. If
 * either pointer is within the edge slop of the screen border, no gesture starts: the other
 * pointer is tracked as the focus, and a later move starts the gesture once neither pointer is in
 * that band. During a gesture each move recomputes span, angle and focus against the start event.
 * When the listener accepts onScale, the start event moves forward, and a lifted pointer or a
 * cancel ends the gesture and recycles the copied events.
 */
package com.fenbefen.gps.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class TwoFingerGestureDetector {

    private final TwoFingerListener listener;

    private float focusX;
    private float focusY;

    private float scaleFactor;

    private float spanX;
    private float spanY;
    private float angle;

    private float startSpanX;
    private float startSpanY;
    private float currentSpan;
    private float startSpan;

    private float pressure;
    private float startPressure;

    /**
     * Copy of the event that start spans, start pressure and timeDelta are measured from; it is
     * recycled in reset or when it is replaced.
     */
    private MotionEvent startEvent;
    private MotionEvent prevEvent;
    private long timeDelta;
    private boolean inProgress;
    private final Context context;

    /**
     * Width in pixels of the border band in which a pointer does not start a gesture.
     */
    private final float edgeSlop;
    /**
     * Far edges of that band, recomputed from the display size at each second-pointer down.
     */
    private float maxX;
    private float maxY;
    /**
     * True while a second pointer is down but at least one pointer is in the edge band.
     */
    private boolean tracking;
    /**
     * Set by lock(); nothing in this class clears it.
     */
    boolean locked;

    private float prevAngle;

    public TwoFingerGestureDetector(Context context, TwoFingerListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        edgeSlop = configuration.getScaledEdgeSlop();
    }

    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (!inProgress) {
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                maxX = dm.widthPixels - edgeSlop;
                maxY = dm.heightPixels - edgeSlop;
                reset();
                startEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                prevAngle = Float.NaN;
                angle = Float.NaN;
                updateState(event);

                final float x0 = event.getRawX(), y0 = event.getRawY();

                // Pointer 0 is tested with raw screen coordinates and pointer 1 with the estimate
                // from getAdjustedX/Y. After lock(), the second test uses the event's view
                // coordinates instead.
                final float x1 = locked ? event.getX() : getAdjustedX(event), y1 = locked ? event.getY() : getAdjustedY(event);

                // pointers near the screen edge do not start a gesture; the remaining one is tracked instead
                boolean p0Edge = x0 < edgeSlop || y0 < edgeSlop || x0 > maxX || y0 > maxY;
                boolean p1Edge = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY;
                if (p0Edge && p1Edge) {
                    // With both pointers in the band, the focus is set to -1, -1.
                    focusX = focusY = -1;
                    tracking = true;
                } else if (p0Edge) {
                    focusX = event.getX(1);
                    focusY = event.getY(1);
                    tracking = true;
                } else if (p1Edge) {
                    focusX = event.getX(0);
                    focusY = event.getY(0);
                    tracking = true;
                } else {
                    // If the listener declines, inProgress stays false and tracking is false, so
                    // moves are ignored until the next second-pointer down.
                    inProgress = listener.onScaleBegin(this);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                if (tracking) {
                    // Index of the lifted pointer; the focus moves to the pointer that stays down.
                    final int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int otherIndex = actionIndex == 0 ? 1 : 0;
                    focusX = event.getX(otherIndex);
                    focusY = event.getY(otherIndex);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    final float x0 = event.getRawX(), y0 = event.getRawY();

                    // Unlike the pointer-down test, moves always use the estimated screen position
                    // for pointer 1, even after lock().
                    final float x1 = getAdjustedX(event), y1 = getAdjustedY(event);

                    boolean p0Edge = x0 < edgeSlop || y0 < edgeSlop || x0 > maxX || y0 > maxY;
                    boolean p1Edge = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY;
                    if (p0Edge && p1Edge) {
                        focusX = focusY = -1;
                    } else if (p0Edge) {
                        focusX = event.getX(1);
                        focusY = event.getY(1);
                    } else if (p1Edge) {
                        focusX = event.getX(0);
                        focusY = event.getY(0);
                    } else {
                        // The listener sees the span and angle from pointer down, because
                        // updateState is not run again here.
                        tracking = false;
                        inProgress = listener.onScaleBegin(this);
                    }
                }
                break;
            }
        } else {
            // Handle in-progress events:
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                // Updates state while both pointers are still present, then overrides the midpoint
                // focus with the position of the remaining pointer.
                updateState(event);

                final int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (actionIndex == 0) {
                    focusX = event.getX(1);
                    focusY = event.getY(1);
                } else {
                    focusX = event.getX(0);
                    focusY = event.getY(0);
                }

                if (!tracking) {
                    listener.onScaleEnd();
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    listener.onScaleEnd();
                }
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                updateState(event);

                // Skips events whose summed pressure has dropped to 67% of the start value or
                // below, and keeps the start event. For example, start 1.0 and now 0.6 give a
                // ratio of 0.6, so the event is skipped.
                final float pressureRatio = this.pressure / startPressure;
                final boolean pressureMeetsThreshold = pressureRatio > 0.67f;
                if (!pressureMeetsThreshold) {
                    break;
                }

                if (!listener.onScale(this)) {
                    break;
                }

                // When the listener consumes the step, the current event becomes the new start.
                // Spans of 100 then 150 give 1.5 here, and a following span of 165 then gives 1.1.
                startEvent.recycle();
                startEvent = MotionEvent.obtain(event);
                break;
            }
        }

        return true;
    }

    /**
     * Adds pointer 1's view X to the view's screen offset (raw X minus view X of pointer 0). For
     * example, an offset of 100 and pointer 1 at 50 give 150; with a single pointer, only the
     * offset is returned.
     */
    private static float getAdjustedX(MotionEvent ev) {
        return (ev.getRawX() - ev.getX()) + (1 < ev.getPointerCount() ? ev.getX(1) : 0);
    }

    private static float getAdjustedY(MotionEvent ev) {
        return (ev.getRawY() - ev.getY()) + (1 < ev.getPointerCount() ? ev.getY(1) : 0);
    }

    /**
     * Requires both the start event and the current event to carry at least two pointers. Sets the
     * span and scale fields to -1 so getScaleFactor computes them lazily. The angle comes from
     * atan2 of the span, in degrees from -180 to 180.
     */
    private void updateState(MotionEvent curEvent) {
        if (prevEvent != null) {
            prevEvent.recycle();
        }
        prevEvent = MotionEvent.obtain(curEvent);

        currentSpan = -1;
        startSpan = -1;

        scaleFactor = -1;

        // prev holds the start event, not the previous event; every start value and timeDelta is
        // measured against it.
        final MotionEvent prev = startEvent;

        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);
        final float px1 = prev.getX(1);
        final float py1 = prev.getY(1);
        final float cx0 = curEvent.getX(0);
        final float cy0 = curEvent.getY(0);
        final float cx1 = curEvent.getX(1);
        final float cy1 = curEvent.getY(1);

        spanX = cx1 - cx0;
        spanY = cy1 - cy0;

        startSpanX = px1 - px0;
        startSpanY = py1 - py0;

        prevAngle = angle;
        angle = (float) Math.toDegrees(Math.atan2(spanY, spanX));

        focusX = cx0 + (spanX * 0.5f);
        focusY = cy0 + (spanY * 0.5f);

        timeDelta = curEvent.getEventTime() - prev.getEventTime();

        pressure = curEvent.getPressure(0) + curEvent.getPressure(1);
        startPressure = prev.getPressure(0) + prev.getPressure(1);
    }

    /**
     * Recycles both copied events and clears the gesture flags; focus, spans and angle keep their
     * last values.
     */
    private void reset() {
        if (startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        tracking = false;
        inProgress = false;
    }

    /**
     * Returns {@code true} if a scale gesture is in progress.
     *
     * @return {@code true} if a scale gesture is in progress, {@code false}
     * otherwise.
     */
    public final boolean isInProgress() {
        return inProgress;
    }

    /**
     * Get the X coordinate of the current focal point: the midpoint
     * between the two pointers, or the single pointer that is tracked
     * while the other one is near the screen edge.
     *
     * @return X coordinate of the focal point in pixels.
     */
    public final float getFocusX() {
        return focusX;
    }

    /**
     * Get the Y coordinate of the current focal point: the midpoint
     * between the two pointers, or the single pointer that is tracked
     * while the other one is near the screen edge.
     *
     * @return Y coordinate of the focal point in pixels.
     */
    public final float getFocusY() {
        return focusY;
    }

    /**
     * Return the ratio of the current distance between the two pointers
     * to their distance in the start event.
     *
     * @return The current scaling factor.
     */
    public final float getScaleFactor() {
        // -1 marks values not yet computed since the last updateState, because a real span or
        // ratio is never negative. If the start pointers coincided, startSpan is 0 and the ratio
        // becomes infinite or NaN.
        if (scaleFactor == -1) {

            if (currentSpan == -1) {
                currentSpan = (float) Math.sqrt(spanX * spanX + spanY * spanY);
            }
            if (startSpan == -1) {
                startSpan = (float) Math.sqrt(startSpanX * startSpanX + startSpanY * startSpanY);
            }
            scaleFactor = currentSpan / startSpan;
        }
        return scaleFactor;
    }

    /**
     * Return the angle of the line between the two pointers.
     *
     * @return The current angle in degrees
     */
    public final float getRotation() {
        return angle;
    }

    /**
     * Makes later pointer-down edge tests use view coordinates for the second pointer.
     */
    public final void lock() {
        locked = true;
    }
}
