/*
 * Animator callback for a BearingFidget: each frame sets its current quad's depth from the scene's
 * step and the animation value, then recomputes the quad's bounds. A current primitive that is not
 * a TexturedQuad throws ClassCastException at the cast.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class BearingDepthListener implements AnimatorListener {
    final BearingFidget scene;

    BearingDepthListener(BearingFidget scene) {
        this.scene = scene;
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        final GlPrimitive glPrimitive = this.scene.getCurrent();

        if (glPrimitive != null) {
            final TexturedQuad q = (TexturedQuad)glPrimitive;

            // Depth is scene.step times the animator value, e.g. step 0.5 at value 0.4 gives 0.2;
            // skipped while the scene has no current primitive.
            q.setDepth((float)(this.scene.step * animator.getValue()));

            q.resetBounds();
        }
    }
}
