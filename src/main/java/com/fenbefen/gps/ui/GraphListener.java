/*
 * Callbacks for zoom changes, pan position changes, or a new graph.
 */
package com.fenbefen.gps.ui;

public interface GraphListener {

    void onZoomChanged(float zoom);

    void onGraphChanged(Graph graph);

    void onPanChanged(float position);
}
