/*
 * Starts the staggered open or close animation of a route's children. For each child fidget it
 * schedules a 500 ms Visibility animation and a 500 ms RotationX animation on the frame's
 * scheduler, choosing curves by isOpening. It also attaches a MarkerRotationHandler that turns
 * RotationX frames into marker pitch changes. A CloseAnimTask becomes the end action of the first
 * child's Visibility animation, which starts last, so cleanup follows the final slide.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.VerticalAlign;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.Animator;

final class OpenAnimTask implements Runnable {
    private final GpsItem route;
    private final ScrollableListLayer layer;
    private final GlPrimitive frame;
    private final boolean isOpening;
    final BearingFidget scene;

    OpenAnimTask(BearingFidget scene, GpsItem route, ScrollableListLayer layer, boolean isOpening, GlPrimitive frame) {
        this.scene = scene;
        this.route = route;
        this.layer = layer;
        this.isOpening = isOpening;
        this.frame = frame;
    }

    public final void run() {
        final CloseAnimTask postAnim = new CloseAnimTask(this, isOpening, layer, route);
        TreeNode[] treeNodes = route.getChildren();
        AnimationTask ah = null;
        // Example: with three children, indices 2, 1 and 0 start at delays 0, 100 and 200.
        int delay = 0;

        // children are animated from last to first, each one started 100 ms after the previous
        for (int i = treeNodes.length - 1; i >= 0; i--)
        {
            final TreeNode t = treeNodes[i];
            final BearingFidget v = (BearingFidget) t.getRenderable((ComponentBase) layer);
            final Animator slide = v.getAnimator(AnimatedProperty.Visibility);
            final Animator op = v.getAnimator(AnimatedProperty.RotationX);
            final AnimationTask at = new AnimationTask(500, slide, isOpening ? BearingFidget.linearCurve : BearingFidget.slideCurve);

            final AnimationTask rt = new AnimationTask(500, op, isOpening ? BearingFidget.fadeInCurve : BearingFidget.fadeOutCurve);

            v.pointer = new MarkerRotationHandler(scene, op);
            v.pointer.anchor = VerticalAlign.TOP;
            v.pointer.targetSize = 100.0F;
            v.pointer.animation = rt;
            // The handler draws into the frame's parent, which must be a ScrollableListLayer for
            // this cast to succeed.
            v.pointer.layer = (ScrollableListLayer) frame.getParent();
            v.pointer.node = t;

            frame.getAnimationScheduler().schedule(at, delay);
            frame.getAnimationScheduler().schedule(rt, delay);

            delay += 100;
            // After the loop, ah holds the slide task of index 0, which is the latest to start.
            ah = at;
        }
        // With no children nothing is scheduled and no end action is set, so the selection is not
        // toggled.
        if (ah != null) {
            ah.setEndAction(postAnim);
        }
    }
}
