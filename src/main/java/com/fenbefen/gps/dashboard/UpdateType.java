/*
 * Names the kinds of dashboard value update, including a reset; the enum is visible only inside
 * this package.
 */
package com.fenbefen.gps.dashboard;

enum UpdateType {
    Double,
    Int,
    String,
    Reset
}
