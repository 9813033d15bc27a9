/*
 * Runs as the end action of the slide animation that OpenAnimTask schedules last. It puts each
 * child fidget's rotation back to zero and clears its pointer handler. For a closing run it also
 * toggles the route's selection in the layer.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.ScrollableListLayer;

final class CloseAnimTask implements Runnable {
    private final GpsItem route;
    private final ScrollableListLayer layer;
    private final boolean animateOut;
    final OpenAnimTask parent;

    CloseAnimTask(OpenAnimTask parent, boolean animateOut, ScrollableListLayer layer, GpsItem route) {
        this.parent = parent;
        this.animateOut = animateOut;
        this.layer = layer;
        this.route = route;
    }

    public final void run() {
        // isOpening is passed in as animateOut, so only a closing run toggles the selection.
        if (!animateOut) {
            layer.toggleSelected(route);
        }

        route.markChanged();

        for (TreeNode t : route.getChildren()) {
            BearingFidget v = (BearingFidget) t.getRenderable((ComponentBase) layer);

            v.rotationX.setValue(0.0);

            v.pointer = null;
        }
    }
}
