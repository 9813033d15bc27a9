/*
 * Background work for GlMapLayer: refreshes the index, then posts the layer's redrawTask to the GL
 * view's handler.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.PoiLayer;
import com.fenbefen.gps.render.CoalescingTask;

final class LayerUpdateTask extends CoalescingTask {
    final GlMapLayer layer;

    LayerUpdateTask(GlMapLayer layer) {
        this.layer = layer;
    }

    @Override
    protected final void doWork() {
        PoiLayer index = LayerUpdateTask.this.layer.objectIndex;
        float aspect = LayerUpdateTask.this.layer.aspectRatio;
        // The refresh completes before the post, so the layout that follows reads the updated
        // index.
        index.refreshPois();
        LayerUpdateTask.this.layer.getRoot().getActivity().getGLView().getHandler().post(LayerUpdateTask.this.layer.redrawTask);
    }
}
