/*
 * A scene for a Poi in the GL list that only exposes its node. It refuses drags, ignores picks and
 * bounds changes, and reports no display state. Instances come from the RENDERER factory, which
 * casts each node to Poi.
 */
package com.fenbefen.gps.fidget;

import android.graphics.RectF;

import com.fenbefen.gps.cache.Poi;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.DisplayState;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

public final class TrackObject extends Scene {

    public static final StateFactory RENDERER = new TrackObjectFactory();
    final Poi track;

    public TrackObject(ComponentBase object, Poi rt) {
        super(object);
        this.track = rt;
    }

    @Override
    public final TreeNode getCommand() {
        return track;
    }

    @Override
    public final boolean onDrag(GlPrimitive prim, float distance) {
        // Returning false reports the drag as not handled.
        return false;
    }

    @Override
    public final void pick(GlPrimitive prim) {
    }

    @Override
    public final void setBounds(RectF rect) {
        // do nothing
    }

    @Override
    public final DisplayState getState() {
        return null;
    }
}
