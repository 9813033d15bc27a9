/*
 * Calls onLayoutSelected with one layout on each listener of a fixed array, in array order.
 * LayoutManager posts it to the main thread.
 */
package com.fenbefen.gps.dashboard;

/**
 * Delivers layout change notifications to listeners
 */
final
class LayoutNotifier implements Runnable {

    private final LayoutListener[] listeners;
    private final Dashboard layout;

    LayoutNotifier(LayoutListener[] listeners, Dashboard layout) {
        this.listeners = listeners;
        this.layout = layout;
    }

    public final
    void run() {
        for (LayoutListener listener : listeners) {
            listener.onLayoutSelected(layout);
        }
    }
}
