/*
 * Holds child layers and shows one at a time, sliding to another with an animation of length 400.
 * swipe and switchToView choose the target, record the direction, start the animation and report
 * LEAVING for the current view. Each animation update lays out both views offset by the animated
 * progress, and once the animation finishes the target becomes current. The end action then
 * reports ENTERING. Matrix, attach, layer-index and hide calls go to every child, while drags
 * reach only the current view.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.AnimatorListener;
import com.fenbefen.gps.gl.animation.Interpolator;
import com.fenbefen.gps.gl.animation.LinearInterpolator;

import java.util.ArrayList;

public final class SwipeViewGroup extends GlLayer implements AnimatorListener {
    /**
     * Set by the first addView; draw and onDrag dereference it, so a view must be added before
     * either runs.
     */
    GlLayer currentView;
    /**
     * Target of the running or last transition; once it becomes current, draw skips the second
     * pass.
     */
    GlLayer nextView;
    SwipeDirection direction;

    ArrayList transitionListeners = new ArrayList();
    ArrayList views = new ArrayList();
    Animator positionValue = new Animator(null, AnimatedProperty.SwipePosition);
    /**
     * Control points pairing 0, 0.3, 0.7 and 1 with 0, 0.2, 0.8 and 1 shape the animation's
     * progress curve.
     */
    Interpolator easing =
            new LinearInterpolator(new double[]{0.0D, 0.3D, 0.7D, 1.0D}, new double[]{0.0D, 0.2D, 0.8D, 1.0D});
    AnimationTask animation;
    
    final RectF bounds = new RectF();
    final float[] viewMatrix = new float[16];
    final float[] tempMatrixA = new float[16];
    final float[] tempMatrixB = new float[16];
    final float[] tempMatrixC = new float[16];
    final float[] tempMatrixD = new float[16];
    final RectF tempBounds = new RectF();

    public SwipeViewGroup(GlLayer parent) {
        super(parent);
        this.animation = new AnimationTask(400, this.positionValue, this.easing);
        this.positionValue.addListener(this);
        this.animation.setEndAction(new SwipeEnterTask(this));
    }

    @Override
    public final void draw(float[] matrix, RenderQuality quality) {
        this.currentView.draw(matrix, quality);
        // While a transition runs, both views draw, with the incoming view second.
        if (nextView != currentView && nextView != null) {
            nextView.draw(matrix, quality);
        }
    }

    @Override
    public final void onMatrixChanged(float[] matrix) {
        System.arraycopy(matrix, 0, viewMatrix, 0, 16);
        int count = views.size();

        for (int i = 0; i < count; ++i) {
            ((GlLayer) views.get(i)).onMatrixChanged(viewMatrix);
        }

    }

    @Override
    public final void onAttach() {
        int count = views.size();

        for (int i = 0; i < count; ++i) {
            ((GlLayer) views.get(i)).onAttach();
        }

    }

    @Override
    public final void onBoundsChanged(RectF newBounds) {
        this.bounds.set(newBounds);
        this.layoutViews();
    }

    /**
     * When the animation is finished, the current view gets the full bounds; otherwise it is
     * shifted by progress times the width or height in the swipe direction, and nextView is placed
     * one page behind it.
     */
    private void layoutViews() {
        float xOffset;
        float yOffset;
        xOffset = 0.0F;
        yOffset = 0.0F;
        if (this.animation.isFinished()) {
            this.currentView.onBoundsChanged(this.bounds);
        } else {

            tempBounds.set(bounds);
            float width = bounds.width();
            float height = bounds.height();
            float progress = (float) this.positionValue.getValue();
            switch (direction) {
                case DOWN:
                    yOffset = progress * height;
                    break;
                case LEFT:
                    xOffset = -progress * width;
                    break;
                case RIGHT:
                    xOffset = progress * width;
                    break;
                case UP:
                    xOffset = 0.0F;
                    yOffset = -progress * height;
                    break;
                default:
                    throw new RuntimeException();
            }

            tempBounds.left += xOffset;
            tempBounds.right += xOffset;
            tempBounds.top += yOffset;
            tempBounds.bottom += yOffset;

            currentView.onBoundsChanged(tempBounds);

            // the incoming view sits one full page behind the outgoing one
            float pageOffsetX = Math.signum(xOffset) * width;
            // e.g. LEFT at progress 0.25 with width 800 puts current at -200 and next at +600; at
            // progress 0 the signum is 0, so both get the same bounds.
            float pageOffsetY = Math.signum(yOffset) * height;
            tempBounds.left -= pageOffsetX;
            tempBounds.right -= pageOffsetX;
            tempBounds.top -= pageOffsetY;
            tempBounds.bottom -= pageOffsetY;

            nextView.onBoundsChanged(tempBounds);
        }
    }

    @Override
    public final boolean onDrag(float x, float y) {
        return this.currentView.onDrag(x, y);
    }

    @Override
    public final void onAnimationUpdate(Animator value) {
        this.layoutViews();
        if (this.animation.isFinished()) {
            // After the swap, currentView and nextView refer to the same layer.
            this.currentView = this.nextView;
        }

    }

    /**
     * The first view added becomes current; the order of addition fixes the indices used by swipe
     * and switchToView.
     */
    public final void addView(GlLayer view) {
        if (this.views.size() == 0) {
            this.currentView = view;
        }

        this.views.add(view);
    }

    public final void switchToView(int index, SwipeDirection dir) {
        // index wraps modulo the count, e.g. 5 with 3 views selects 2; it must be non-negative,
        // and the list must not be empty.
        int realIndex = index % this.views.size();
        this.startTransition((GlLayer) this.views.get(realIndex), dir);
        this.getRoot().requestRender(RenderQuality.GENERIC, true);
    }

    private void startTransition(GlLayer view, SwipeDirection dir) {
        this.direction = dir;
        this.nextView = view;
        this.getAnimationScheduler().start(this.animation);
        // LEAVING is reported for the view that is still current.
        this.notifyTransition(TransitionEvent.LEAVING, this.currentView);
    }

    public final void swipe(SwipeDirection dir) {
        // DOWN and RIGHT go back one view, LEFT and UP go forward, wrapping at both ends; e.g.
        // RIGHT from index 0 of 3 goes to 2.
        int index = this.views.indexOf(this.currentView);
        switch (dir) {
            case DOWN:
            case RIGHT:
                --index;
                break;
            default:
                ++index;
                break;
        }

        int count = this.views.size();
        index = index < 0 ? index + count : index >= count ? index - count : index;
        this.startTransition((GlLayer) this.views.get(index), dir);
    }

    public final GlLayer getCurrentView() {
        return this.currentView;
    }

    @Override
    public final void onLayerIndex(int layerIndex) {
        int count = this.views.size();

        for (int i = 0; i < count; ++i) {
            ((GlLayer) this.views.get(i)).onLayerIndex(layerIndex);
        }

    }

    @Override
    public final void onHide() {
        int count = this.views.size();

        for (int i = 0; i < count; ++i) {
            ((GlLayer) this.views.get(i)).onHide();
        }

    }

    @Override
    public final boolean isEnabled() {
        int count = this.views.size();

        for (int i = 0; i < count; ++i) {
            ((GlLayer) this.views.get(i)).isEnabled();
        }

        // Reports true whatever the children return.
        return true;
    }

    public final int getCurrentIndex() {
        return this.views.indexOf(this.currentView);
    }

    public final void addTransitionListener(TransitionListener listener) {
        this.transitionListeners.add(listener);
    }

    /**
     * Package-visible so SwipeEnterTask can report ENTERING; listeners run in the order they were
     * added.
     */
    final void notifyTransition(TransitionEvent event,
            GlLayer view) {
        for (TransitionListener listener : (ArrayList<TransitionListener>) this.transitionListeners) {
            listener.onTransition(event, view);
        }

    }
}
