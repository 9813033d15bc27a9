/*
 * A no-argument action; the add-waypoint listeners run the widget's one through execute() when
 * they finish.
 */
package com.fenbefen.gps.ui;

public interface ActionCallback {
    void execute ();
}
