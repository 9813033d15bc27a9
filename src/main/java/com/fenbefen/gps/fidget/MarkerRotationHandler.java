/*
 * Listens to a fidget's RotationX animator and on each frame offsets the pitch of the marker quad
 * that the layer holds for its node. The offset shrinks from targetSize toward zero as the
 * animator value rises to 1. OpenAnimTask fills in node, animation, targetSize, layer and anchor
 * after construction, and all of them must be set before the first update. The handler detaches
 * itself once its animation task reports finished.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.VerticalAlign;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class MarkerRotationHandler implements AnimatorListener {
    final Animator property;
    TreeNode node;
    AnimationTask animation;
    float targetSize;
    ScrollableListLayer layer;
    VerticalAlign anchor;
    final BearingFidget owner;

    public MarkerRotationHandler(BearingFidget owner, Animator property) {
        this.owner = owner;

        this.property = property;

        property.addListener(this);
    }

    @Override
    public final void onAnimationUpdate(Animator animator) {
        TexturedQuad q = this.layer.getMarker(this.node);
        applyFrame(animator, q);
    }

    public final void applyFrame(Animator animator, TexturedQuad q) {
        if (layer != null) {
            layer.invalidate();

            if (q != null) {
                // Example: targetSize 100 and an animator value of 0.25 give a pitch offset of 75.
                double d = 1.0 - animator.getValue();
                q.setPitchOffset((float)(this.targetSize * d));
                q.setDefaultVAlign(this.anchor);
                q.resetBounds();
            }
        }
        // This check runs even when layer is null, so animation must always be set.
        if (this.animation.isFinished()) {
            animator.removeListener(this);
        }
    }
}
