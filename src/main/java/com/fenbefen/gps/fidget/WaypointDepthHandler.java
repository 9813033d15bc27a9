/*
 * Applies each frame of a waypoint's Depth animation to its current quad, setting the depth to
 * depthScale times the animator value; with the default 0.025, a value of 1 gives 0.025. Nothing
 * happens while the scene has no current primitive.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class WaypointDepthHandler implements AnimatorListener {

    final WaypointObject owner;

    WaypointDepthHandler(WaypointObject owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        final GlPrimitive z = owner.getCurrent();
        if (z != null) {
            final TexturedQuad q = (TexturedQuad)z;
            q.setDepth((float)(owner.depthScale * animator.getValue()));
            q.resetBounds();
        }
    }
}
