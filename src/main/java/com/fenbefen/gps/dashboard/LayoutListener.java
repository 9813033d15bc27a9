package com.fenbefen.gps.dashboard;

/**
 * Listener to be notified about changes in dashboard layout
 */
public
interface LayoutListener {
    /**
     * Called when dashboard layout is changed
     *
     * @param layout new dashboard layout
     */
    void onLayoutSelected(Dashboard layout);
}
