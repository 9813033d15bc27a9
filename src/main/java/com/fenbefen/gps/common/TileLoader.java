/*
 * Coordinates map render requests and background tile drawing as a GlLayer whose draw does
 * nothing. requestRender raises a pending priority and posts at most one render request to the
 * MapRenderer. takePriority opens a busy phase that clears that request. finishBusy closes the
 * phase and refreshes the view if requests arrived in the meantime. requestTile queues at most one
 * TileLoadTask per tile, tracking the tile in pendingTasks until the task finishes.
 */
package com.fenbefen.gps.common;

import android.graphics.RectF;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.gl.BitmapOverlayRenderer;
import com.fenbefen.gps.gl.BitmapTextureLayer;
import com.fenbefen.gps.gl.GlLayer;
import com.fenbefen.gps.gl.OverlayGroup;
import com.fenbefen.gps.gl.RenderQuality;

import java.util.ArrayList;

public final class TileLoader extends GlLayer {
    final MainActivity activity;
    final MapRenderer view;
    ArrayList layers;
    ArrayList pendingTasks;
    /**
     * Highest RenderQuality requested since the last takePriority; a constant with a higher
     * ordinal outranks one with a lower ordinal.
     */
    RenderQuality priority;
    /**
     * Work units left in the current busy phase; takePriority resets it to 40000 and consumeBudget
     * spends it.
     */
    int budget;
    /**
     * Set when a request arrives while busy, so that finishBusy refreshes the view once the phase
     * ends.
     */
    boolean dirty;
    volatile boolean requested;
    volatile boolean busy;
    double densityFactor;
    OverlayGroup primaryLayer;
    OverlayGroup secondaryLayer;
    OverlayGroup tertiaryLayer;
    float zoom;

    public TileLoader(MapRenderer root, MainActivity activity) {
        super(null);
        priority = RenderQuality.GENERIC;
        layers = new ArrayList<GlLayer>();
        pendingTasks = new ArrayList();
        view = root;
        this.activity = activity;
        double density = activity.getResources().getDisplayMetrics().density;
        // Maps screen density linearly onto 0..1 between 1.5 and 3.0. For example, density 2.0
        // gives (2.0 - 1.5) / 1.5 ≈ 0.333.
        densityFactor = density <= 1.5 ? 0 : (density >= 3.0 ? 1 : (((density - 1.5)) / 1.5));
    }

    /**
     * The tile edge grows from 512 to 1024 pixels with densityFactor; at density 2.0, 512 + 0.333
     * × 512 truncates to 682.
     */
    public final int getTileSize() {
        return (int) (512 + (densityFactor * 512));
    }

    /**
     * Merges the requested quality into priority and posts view.requestRender only once until
     * takePriority clears requested. While busy, the refresh is deferred through dirty; otherwise
     * the view is refreshed immediately, and only when the call is on the UI thread.
     */
    public final synchronized void requestRender(RenderQuality render, boolean onUiThread) {

        priority = (priority.ordinal() > render.ordinal()) ? priority : render;

        if (busy) {
            dirty = true;
        } else {
            if (onUiThread) {
                view.refreshView();
            }
        }

        if (!requested) {
            view.requestRender();
            requested = true;
        }
    }

    /**
     * Returns the accumulated priority and resets it to GENERIC, starts a busy phase and restores
     * the budget. Clearing requested lets the next requestRender post a new render request.
     */
    public final synchronized RenderQuality takePriority() {
        RenderQuality result = priority;
        busy = true;
        requested = false;
        priority = RenderQuality.GENERIC;
        budget = 40000;
        return result;
    }

    public final synchronized void finishBusy() {
        busy = false;
        if (dirty) {
            view.refreshView();
            dirty = false;
        }
    }

    @Override
    public final void onAttach() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void draw(float[] viewMatrix, RenderQuality priority) {
    }

    @Override
    public final void onMatrixChanged(float[] matrix) {
    }

    @Override
    public final void onBoundsChanged(RectF area) {
    }

    @Override
    public final void onLayerIndex(int layerIndex) {
    }

    @Override
    public final boolean onDrag(float dx, float dy) {
        return true;
    }

    public final MainActivity getActivity() {
        return activity;
    }

    public final OverlayGroup getPrimaryLayer() {
        return primaryLayer;
    }

    public final void setPrimaryLayer(OverlayGroup primaryLayer) {
        this.primaryLayer = primaryLayer;
    }

    public final OverlayGroup getSecondaryLayer() {
        return secondaryLayer;
    }

    public final void setSecondaryLayer(OverlayGroup secondaryLayer) {
        this.secondaryLayer = secondaryLayer;
    }

    public final OverlayGroup getTertiaryLayer() {
        return tertiaryLayer;
    }

    public final void setTertiaryLayer(OverlayGroup tertiaryLayer) {
        this.tertiaryLayer = tertiaryLayer;
    }

    /**
     * Returns false without queuing when the tile already has a pending task. The check and the
     * insert hold the pendingTasks lock, as does TileLoadTask's removal, so a tile has at most one
     * queued task at a time.
     */
    public final boolean requestTile(final int width, final int height, final BitmapOverlayRenderer callback, final BitmapTextureLayer tile) {
        TileLoadTask task;
        synchronized (pendingTasks) {
            if (pendingTasks.contains(tile)) {
                return false;
            }
            pendingTasks.add(tile);
            task = new TileLoadTask(this, width, height, callback, tile);
        }

        FidgetApplication.execute(task, false);
        return true;
    }

    @Override
    public final boolean isEnabled() {
        for (int i = 0, n = layers.size(); i < n; i++) {
            ((GlLayer) layers.get(i)).isEnabled();
        }
        return true;
    }

    public final float getZoom() {
        return zoom;
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Because of the post-decrement, the first 40000 calls after takePriority return true and
     * later calls return false.
     */
    public final boolean consumeBudget() {
        return budget-- > 0;
    }

    public final boolean isHighQuality() {
        return activity.getGLView().highQuality;
    }
}
