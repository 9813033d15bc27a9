/*
 * Lays out the children of a root TreeNode as a vertical, scrollable list of textured rows, with
 * children indented under each row in expandable mode. Layout runs in draw when flagged and on
 * every onNodeChanged. Rows are stacked down from viewBounds; rows past an edge are tilted and
 * aligned, and rows that are invisible or far off are detached and recycled. Gestures move a
 * target scroll, and each layout moves the applied scroll toward it, easing the list back when it
 * is overscrolled.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.CoordinateListener;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.fidget.FilePainter;
import com.fenbefen.gps.fidget.TrackLabelRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public final class ScrollableListLayer extends ComponentBase
        implements Listener, CoordinateListener, LayerTapListener {
    private static final RectF TEMP_RECT = new RectF();

    /**
     * Must be set with setRootObject before the first layout, which reads its children.
     */
    TreeNode rootObject;
    /**
     * Applied scroll; rows move up by half of it, e.g. 0.4 shifts them by 0.2.
     */
    float scrollPosition;
    /**
     * Position gestures aim for; scrollPosition follows it by at most 0.1 per layout.
     */
    float targetScrollPosition;
    /**
     * Per-layout fling amount, set to the fling y divided by 100 and multiplied by 0.95 on each
     * layout.
     */
    double scrollVelocity;
    final float[] viewMatrix = new float[16];
    final float[] tempMatrix = new float[16];
    final float[] inputMatrix = new float[16];
    HashMap markers = new HashMap();
    ArrayList filters = new ArrayList();
    ArrayList visibleMarkers = new ArrayList();
    ArrayList recycledMarkers = new ArrayList();
    /**
     * In expandable mode, children of a node in this set are laid out with visibility 0, so they
     * take no space and lose their markers.
     */
    HashSet selected = new HashSet();
    /**
     * Set by layoutObject when any row lies above or below viewBounds; both flags are reset at the
     * start of each layout.
     */
    boolean overflowTop;
    boolean overflowBottom;
    boolean flinging;
    final RectF layoutBounds = new RectF();
    final RectF markerBounds = new RectF();
    boolean expandable;
    /**
     * Sizes in viewBounds units: gap between rows, side inset, row height and child indent.
     */
    float rowSpacing = 0.01F;
    float padding = 0.02F;
    float rowHeight = 0.2F;
    float indent = 0.1F;
    final RectF viewBounds = new RectF();
    final String name;
    StateFactory context;

    /**
     * Filters are tried in order, so TrackLabelRenderer takes precedence over FilePainter for a
     * node both accept.
     */
    public ScrollableListLayer(String name, GlLayer parent, boolean expandable, StateFactory context) {
        super(parent, context);
        this.flinging = false;
        this.name = name;
        this.expandable = expandable;
        this.filters.add(new TrackLabelRenderer());
        this.filters.add(new FilePainter());
        this.context = context;
    }

    @Override
    public final void draw(float[] matrix, RenderQuality quality) {
        if (this.isNeedsLayout()) {
            this.clearNeedsLayout();
            this.layoutMarkers();
            this.updateViewMatrix();
        }

        for (int i = 0; i < this.visibleMarkers.size(); ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).draw(matrix, quality);
        }

    }

    /**
     * An equal value is ignored, so no redraw is requested unless the target actually changes.
     */
    private synchronized void setTargetScroll(float position) {
        if (this.targetScrollPosition != position) {
            this.requestRedraw();
            this.targetScrollPosition = position;
        }

    }

    /**
     * Also asks the root for a render, so frames keep coming while the applied scroll catches up.
     */
    private synchronized void setScroll(float position) {
        if (this.scrollPosition != position) {
            this.requestRedraw();
            this.getRoot().requestRender(RenderQuality.GENERIC, false);
            this.scrollPosition = position;
        }

    }

    @Override
    public final synchronized void onMatrixChanged(float[] matrix) {
        System.arraycopy(matrix, 0, this.inputMatrix, 0, 16);
        this.updateViewMatrix();
    }

    private void updateViewMatrix() {
        System.arraycopy(this.inputMatrix, 0, this.viewMatrix, 0, 16);

        for (int i = 0; i < this.visibleMarkers.size(); ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onMatrixChanged(this.viewMatrix);
        }

    }

    /**
     * Moves this layer's listener registration from the old root to newRoot; newRoot must not be
     * null.
     */
    public final void setRootObject(TreeNode newRoot) {
        if (this.rootObject != null) {
            this.rootObject.removeListener(this);
        }

        this.rootObject = newRoot;
        newRoot.addListener(this);
    }

    /**
     * true reads the target, false the applied position.
     */
    private float getScrollValue(boolean isTarget) {
        return isTarget ? this.targetScrollPosition : this.scrollPosition;
    }

    @Override
    public final boolean onItemTap(TreeNode item) {
        BitmapTextureLayer texture = (BitmapTextureLayer) this.markers.get(item);
        return texture == null ? false : this.onLayerTap(texture);
    }

    /**
     * Requests a fixed 512 by 128 tile from the first filter accepting the row's node; returns
     * false when none does.
     */
    @Override
    public final boolean onLayerTap(BitmapTextureLayer layer) {
        boolean result = false;
        BitmapOverlayRenderer overlay = null;

        int i;
        for (i = 0; i < this.filters.size(); ++i) {
            TreeNode item = layer.getOwner().getCommand();
            BitmapOverlayRenderer f = (BitmapOverlayRenderer) this.filters.get(i);
            if (f.acceptsItem(item)) {
                overlay = f;
                break;
            }
        }

        return overlay != null ? this.getRoot().requestTile(512, 128, overlay, layer) : result;
    }

    public final void refreshMarkers() {
        // Covers every cached marker, including rows that are not currently visible.
        for (BitmapTextureLayer marker : (Collection<BitmapTextureLayer>) this.markers.values()) {
            marker.notifyOwner();
        }

    }

    @Override
    public final void onAttach() {
        // Rows get new markers on the next layout; the recycle list is kept.
        this.markers.clear();
    }

    public final TexturedQuad getMarker(TreeNode item) {
        return (TexturedQuad) this.markers.get(item);
    }

    /**
     * Rebuilds visibleMarkers row by row, then advances the fling and the scroll easing by one
     * step.
     */
    private void layoutMarkers() {
        this.overflowBottom = false;
        this.overflowTop = false;

        // In expandable mode the right edge moves in by indent, so children shifted right by
        // indent end at the normal inset; e.g. bounds 0..1 with defaults give rows 0.02..0.88 and
        // children 0.12..0.98.
        float selectedLeft = 0.0F;
        if (this.expandable) {
            selectedLeft = this.indent;
        }

        this.visibleMarkers.clear();
        this.layoutBounds.set(this.viewBounds);
        // The first slot starts half the scroll above viewBounds.top, e.g. scroll 0.4 with top 0
        // starts at -0.2, so the first row overflows the top.
        this.layoutBounds.top -= this.scrollPosition / 2.0F;
        // layoutBounds always holds the next row's slot, one rowHeight tall; layoutObject moves it
        // down.
        this.layoutBounds.bottom = this.layoutBounds.top + this.rowHeight;
        this.layoutBounds.left += this.padding;
        this.layoutBounds.right -= this.padding + selectedLeft;
    
        TreeNode[] items = this.rootObject.getChildren();

        for (TreeNode item : items) {
            layoutObject(item, false);
            if (this.expandable) {
                boolean isSelected = this.selected.contains(item);
                this.layoutBounds.left += selectedLeft;
                this.layoutBounds.right += selectedLeft;

                TreeNode[] children = item.getChildren();

                for (TreeNode child : children) {
                    this.layoutObject(child, isSelected);
                }

                this.layoutBounds.left -= selectedLeft;
                this.layoutBounds.right -= selectedLeft;
            }
        }

        this.updateViewMatrix();
        // During a fling, drift is the velocity capped at ±0.1 and the target moves by twice that
        // many view heights, e.g. a velocity of 0.3 is capped to 0.1 and, with a height of 1,
        // moves the target by 0.2.
        float drift = 0.0F;
        if (this.flinging) {
            drift = (float) this.scrollVelocity;
            this.scrollVelocity *= 0.95D;
            if (Math.abs(drift) > 0.1D) {
                drift = Math.signum(drift) * 0.1F;
            }

            this.setTargetScroll(this.getScrollValue(true) + 2.0F * drift * this.viewBounds.height());
        }

        // With no visible rows the applied scroll is left unchanged.
        if (this.visibleMarkers.size() != 0) {
            // Gap between the last visible row's bottom and the view bottom; a positive value
            // means the list ends above the bottom edge.
            float last = this.viewBounds.bottom
                    - ((TexturedQuad) this.visibleMarkers.get(this.visibleMarkers.size() - 1)).boundsRect.bottom;
            boolean animating = this.getAnimationScheduler().hasActive();
            float target = this.getScrollValue(true);
            // A fling stops unless rows overflow both ends; the local target becomes the applied
            // position if rows still overflow the top, otherwise 0.
            if (this.flinging && (!this.overflowBottom || !this.overflowTop)) {
                if (this.overflowTop) {
                    target = this.getScrollValue(false);
                } else {
                    target = 0.0F;
                }

                this.scrollVelocity = 0.0D;
                this.flinging = false;
            }

            // ease the list back into the view once it is scrolled past either end
            if (!animating && drift == 0.0F) {
                // Pulls a positive target toward 0 by an eighth of the smaller of the gap and the
                // target, e.g. a gap of 0.08 and a target of 0.4 give a step of 0.01; steps of
                // 0.001 or less become 0.
                if (last > 0.0F && target > 0.001F) {
                    float step = target > 0.0F ? Math.min(last / 8.0F > 0.001D ? last / 8.0F : 0.0F,
                            target / 8.0F > 0.001D ? target / 8.0F : 0.0F) : last / 8.0F > 0.001D ? last / 8.0F : 0.0F;
                    if (drift != 0.0F) {
                        this.requestRedraw();
                        this.getRoot().requestRender(RenderQuality.GENERIC, true);
                    }

                    this.setTargetScroll(target - step);
                } else if (target < 0.0F) {
                    // A negative target rises by an eighth of itself, e.g. -0.4 becomes -0.35, and
                    // stops once the step would be under 0.001 in size.
                    float step = target / 8.0F < -0.001D ? target / 8.0F : 0.0F;
                    if (drift != 0.0F) {
                        this.requestRedraw();
                        this.getRoot().requestRender(RenderQuality.GENERIC, true);
                    }

                    this.setTargetScroll(target - step);
                }
            }

            // The applied position moves toward target by at most 0.1 per layout, e.g. from 0.5
            // toward 0 it goes to 0.4.
            last = this.getScrollValue(false);
            drift = last - target;
            if (Math.abs(drift) > 0.1D) {
                drift = Math.signum(drift) * 0.1F;
            }

            this.setScroll(last - drift);
        }
    }

    /**
     * Places one row in layoutBounds, then moves the slot down by (rowSpacing + rowHeight) times
     * the row's visibility, so fading rows shrink their slot.
     */
    private void layoutObject(TreeNode node, boolean expanded) {
        float pitch = 0.0F;
        boolean isExpanding;
        VerticalAlign align;
        // Rows past an edge get a pitch of 80 per rowHeight of overshoot, positive above the top
        // and negative below the bottom, and align to the edge nearer the view; e.g. a row 0.1
        // above the top with rowHeight 0.2 gets a pitch of 40.
        if (this.layoutBounds.top < this.viewBounds.top) {
            pitch = (this.layoutBounds.top - this.viewBounds.top) / this.rowHeight * -80.0F;
            align = VerticalAlign.BOTTOM;
            this.overflowTop = true;
        } else if (this.layoutBounds.bottom > this.viewBounds.bottom) {
            pitch = (this.layoutBounds.bottom - this.viewBounds.bottom) / this.rowHeight * -80.0F;
            align = VerticalAlign.TOP;
            this.overflowBottom = true;
        } else {
            align = VerticalAlign.CENTER;
        }

        Scene scene = node.getRenderable(this);
        isExpanding = expanded;
        float visibility;
        // Visibility comes from the scene's Visibility animator, or 1 without one; expanded forces
        // 0.
        if (!isExpanding) {
            Animator anim = scene.getAnimator(AnimatedProperty.Visibility);
            if (anim != null) {
                visibility = (float) anim.getValue();
            } else {
                visibility = 1.0F;
            }
        } else {
            visibility = 0.0F;
        }

        BitmapTextureLayer rowMarker;
        // A row keeps a marker when its visibility is at least 0.01 and its pitch is within 200,
        // i.e. less than 2.5 row heights past an edge; the pitch limit is waived while at most one
        // marker exists.
        if (!((double) visibility < 0.01D) && (!(Math.abs(pitch) > 200.0F) || this.markers.size() <= 1)) {
            rowMarker = (BitmapTextureLayer) this.markers.get(node);
            if (rowMarker == null) {
                int recycled = this.recycledMarkers.size();
                if (recycled > 0) {
                    // a recycled marker is only reset, a new one is created below
                    ((TexturedQuad) this.recycledMarkers.remove(recycled - 1)).setLayout(TEMP_RECT, VerticalAlign.CENTER,
                            HorizontalAlign.CENTER);
                }

                rowMarker = new BitmapTextureLayer(this, 6);
                Scene rowScene = node.getRenderable(this);
                rowScene.setCurrent(rowMarker);
                rowMarker.setAnimationScheduler(this.getAnimationScheduler());
                rowMarker.pendingUpdate = true;
                rowMarker.tapListener = this;
                rowMarker.enableFade();
                rowMarker.getOwner().pick(rowMarker);
                rowMarker.onAttach();
                // Stored after onAttach, so the node does not yet resolve to this marker during
                // that call.
                this.markers.put(node, rowMarker);
                this.onLayerTap(rowMarker);
            }

            // markerBounds is reused for every row, so each row overwrites the previous row's
            // values.
            this.markerBounds.set(this.layoutBounds);
            scene.setBounds(this.markerBounds);
            rowMarker.onBoundsChanged(this.markerBounds);
            rowMarker.setPitch(pitch);
            rowMarker.setVAlign(align);
            // A visible row moves the slot down by the full pitch times visibility, e.g. 0.21 at
            // visibility 1 with the default sizes.
            this.layoutBounds.top += (this.rowSpacing + this.rowHeight) * visibility;
            this.layoutBounds.bottom += visibility * (this.rowSpacing + this.rowHeight);
            this.visibleMarkers.add(rowMarker);
        } else {
            // A hidden or far row gives its marker to the recycle list but still moves the slot by
            // its visibility share, so later rows stay in place.
            rowMarker = (BitmapTextureLayer) this.markers.get(node);
            if (rowMarker != null) {
                this.markers.remove(node);
                rowMarker.detach();
                this.recycledMarkers.add(rowMarker);
            }

            this.layoutBounds.top += (this.rowSpacing + this.rowHeight) * visibility;
            this.layoutBounds.bottom += (this.rowSpacing + this.rowHeight) * visibility;
        }

    }

    @Override
    public final void onBoundsChanged(RectF bounds) {
        this.viewBounds.set(bounds);
        this.requestRedraw();
    }

    /**
     * Offers the point to the first visible marker with pendingUpdate set whose last bounds
     * contain it, in 0..1 coordinates inside that marker; e.g. y 0.3 in bounds from 0.2 to 0.4
     * becomes 0.5.
     */
    @Override
    public final boolean onDrag(float x, float y) {
        boolean retval;
        int i;
        retval = false;

        for (i = 0; i < this.visibleMarkers.size(); ++i) {
            TexturedQuad marker = (TexturedQuad) this.visibleMarkers.get(i);
            if (marker.pendingUpdate) {
                RectF lastBounds = marker.getLastBounds();
                if (lastBounds != null && lastBounds.contains(x, y)
                        && marker.onDrag((x - lastBounds.left) / lastBounds.width(),
                                (y - lastBounds.top) / lastBounds.height())) {
                    retval = true;
                    break;
                }
            }
        }

        return retval;
    }

    public final boolean isSelected(TreeNode node) {
        return this.selected.contains(node);
    }

    /**
     * Flips membership, refreshes the node's renderables and returns whether the node is now in
     * the set.
     */
    public final boolean toggleSelected(TreeNode node) {
        boolean retval;
        if (this.selected.contains(node)) {
            this.selected.remove(node);
            node.refreshRenderables();
            retval = false;
        } else {
            this.selected.add(node);
            node.refreshRenderables();
            retval = true;
        }

        return retval;
    }

    @Override
    public final void onLayerIndex(int layerIndex) {
        int count = this.visibleMarkers.size();

        for (int i = 0; i < count; ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onLayerIndex(layerIndex);
        }

    }

    @Override
    public final void onHide() {
        int count = this.visibleMarkers.size();

        for (int i = 0; i < count; ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onHide();
        }

    }

    @Override
    public final void onNodeChanged() {
        // Lays out at once on the calling thread instead of waiting for draw.
        this.layoutMarkers();
    }

    @Override
    public final void onScroll(float x, float y) {
        // The target moves by y view heights, e.g. y 0.1 over a height of 2 moves it by 0.2.
        this.setTargetScroll(this.getScrollValue(true) + this.viewBounds.height() * y);
    }

    @Override
    public final void onFling(float x, float y) {
        // The fling itself runs in layoutMarkers; y is scaled by 1/100, e.g. 5 becomes a velocity
        // of 0.05.
        this.flinging = true;
        this.scrollVelocity = y / 100.0F;
    }

    @Override
    public final void onLongPress(float x, float y) {
    }

    /**
     * Negative spacing makes rows overlap by 0.015, so each row moves the slot by 0.185 with the
     * default height.
     */
    public final void resetRowSpacing() {
        this.rowSpacing = -0.015F;
    }
}
