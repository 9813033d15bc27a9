/*
 * Runnable that asks the given GLView to render a frame when run.
 */
package com.fenbefen.gps.common;

final class RenderRequest implements Runnable {
    final GLView view;

    RenderRequest(GLView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.requestRender();
    }
}
