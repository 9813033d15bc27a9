/*
 * Applies each frame of a waypoint's RotationX animation to its current quad as yaw, equal to
 * rotationOffset times the animator value; an offset of 90 and a value of 0.5 give 45. Nothing
 * happens while there is no current primitive.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class WaypointRotationHandler implements AnimatorListener {

    final WaypointObject owner;

    WaypointRotationHandler(WaypointObject owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        final GlPrimitive z = owner.getCurrent();
        if (z != null) {
            final TexturedQuad q = (TexturedQuad)z;
            q.setYaw((float)(owner.rotationOffset * animator.getValue()));
            q.resetBounds();
        }
    }
}
