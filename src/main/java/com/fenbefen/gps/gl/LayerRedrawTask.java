/*
 * Runnable that marks its GlMapLayer for redraw and asks the root for a GENERIC render.
 */
package com.fenbefen.gps.gl;

final class LayerRedrawTask implements Runnable {
    final GlMapLayer layer;

    LayerRedrawTask(GlMapLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run() {
        LayerRedrawTask.this.layer.requestRedraw();
        LayerRedrawTask.this.layer.getRoot().requestRender(RenderQuality.GENERIC, false);
    }
}
