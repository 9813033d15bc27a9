/*
 * Animator callback for a BearingFidget: each frame sets its current quad's yaw to the scene's
 * offset scaled by the animation value and recomputes the bounds; ResetOffsetTask zeroes that
 * offset. A current primitive that is not a TexturedQuad throws ClassCastException at the cast.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class BearingRotationListener implements AnimatorListener {
    final BearingFidget scene;

    BearingRotationListener(BearingFidget scene) {
        this.scene = scene;
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        final GlPrimitive glPrimitive = scene.getCurrent();

        if (glPrimitive != null) {
            final TexturedQuad q = (TexturedQuad)glPrimitive;

            // Rotation is scene.offset times the animator value, e.g. offset 40 at value 0.25
            // gives 10; skipped while the scene has no current primitive.
            q.setYaw((float)(scene.offset * animator.getValue()));

            q.resetBounds();
        }
    }
}
