/*
 * Direction a SwipeViewGroup transition moves its views.
 */
package com.fenbefen.gps.gl;

public enum SwipeDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN;
}
