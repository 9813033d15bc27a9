/*
 * Receives each SwipeViewGroup transition phase with the affected view.
 */
package com.fenbefen.gps.gl;

public interface TransitionListener {
    void onTransition(TransitionEvent event, GlLayer view);
}
