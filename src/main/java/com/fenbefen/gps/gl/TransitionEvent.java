/*
 * Transition phase: LEAVING when a swipe starts, ENTERING when it ends.
 */
package com.fenbefen.gps.gl;

public enum TransitionEvent {
    LEAVING,
    ENTERING;
}
