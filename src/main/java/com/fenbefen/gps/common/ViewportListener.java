/*
 * Callback for new viewports and for argument-free refreshes such as follow or rotation changes.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.cache.BoundingBox;

public interface ViewportListener
{

    public abstract void onViewportChanged(BoundingBox boundingbox);

    public abstract void onRefresh();
}
