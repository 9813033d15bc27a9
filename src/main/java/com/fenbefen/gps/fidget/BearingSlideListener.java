/*
 * Animator callback for a BearingFidget: each frame sets its current quad's depth to a fixed
 * multiple of the animation value and invalidates the quad's parent. Unlike BearingDepthListener,
 * it ignores scene.step. A current primitive that is not a TexturedQuad throws ClassCastException
 * at the cast.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class BearingSlideListener implements AnimatorListener {
    final BearingFidget scene;

    BearingSlideListener(BearingFidget scene) {
        this.scene = scene;
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        final GlPrimitive glPrimitive = scene.getCurrent();

        if (glPrimitive != null) {
            final TexturedQuad q = (TexturedQuad) glPrimitive;

            // Slide is -0.5 times the animator value, e.g. value 0.5 gives -0.25. The layer is
            // invalidated here rather than calling resetBounds.
            q.setDepth((float)(-0.5 * animator.getValue()));

            q.getParent().invalidate();
        }
    }
}
