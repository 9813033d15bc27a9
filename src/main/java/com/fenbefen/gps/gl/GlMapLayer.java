/*
 * Draws markers for the items of a PoiLayer index as textured quads over the map view. When the
 * host bitmap source notifies this layer, updateTask refreshes the index off the GL thread and
 * posts redrawTask to the GL view's handler. On the next draw with the layout flag set,
 * layoutMarkers projects each location to viewport coordinates, rotates the points by the map
 * bearing and culls those that lie fully outside the view. Each remaining item gets a marker,
 * either cached or newly built. After every layout and every matrix change, the last input matrix
 * is copied into viewMatrix and pushed to each visible marker.
 */
package com.fenbefen.gps.gl;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.Listener;
import com.fenbefen.gps.cache.Poi;
import com.fenbefen.gps.cache.PoiLayer;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.CoordinateListener;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.ViewportListener;
import com.fenbefen.gps.render.CoalescingTask;
import com.fenbefen.gps.tilecache.BitmapSource;
import com.fenbefen.gps.tilecache.ChangeListener;
import com.fenbefen.gps.ui.FloatPoint;

import java.util.ArrayList;
import java.util.HashMap;

public final class GlMapLayer extends ComponentBase implements Listener, CoordinateListener, ViewportListener,
        ChangeListener, LayerTapListener {
    /**
     * Height over width, set by setViewSize; layout space runs 0..1 across and 0..aspectRatio
     * down, e.g. a 1080 by 1920 view gives about 1.78.
     */
    float aspectRatio;
    int viewWidth;
    int viewHeight;
    /**
     * Source of the items laid out; updateTask refreshes it and layoutMarkers reads it.
     */
    final PoiLayer objectIndex;
    final float[] viewMatrix = new float[16];
    final float[] tempMatrix = new float[16];
    /**
     * Last matrix given to onMatrixChanged, kept so updateViewMatrix can apply it again to markers
     * laid out later.
     */
    final float[] inputMatrix = new float[16];
    /**
     * Maps each TreeNode to its marker so a node keeps one marker across layouts; emptied by
     * onAttach.
     */
    HashMap markers = new HashMap();
    ArrayList filters = new ArrayList();
    /**
     * Markers that passed the last culling, in index order; rebuilt by each layoutMarkers, and the
     * only markers drawn or told of matrix, layer-index and hide changes.
     */
    ArrayList visibleMarkers = new ArrayList();
    ArrayList recycledMarkers = new ArrayList();
    /**
     * Posted by LayerUpdateTask to the GL view's handler, so the redraw request runs on that
     * handler's thread.
     */
    Runnable redrawTask = new LayerRedrawTask(this);
    final RectF markerBounds = new RectF();
    final RectF viewBounds = new RectF();
    final Matrix transform = new Matrix();
    CoalescingTask updateTask = new LayerUpdateTask(this);
    StateFactory context;
    final BitmapSource viewHost;
    /**
     * Empty rectangle shared by all instances, passed to setLayout when a recycled marker is
     * reset.
     */
    private static final RectF TEMP_RECT = new RectF();

    /**
     * Registers with host so host changes reach this layer; the single initial filter is what
     * onLayerTap asks whether it accepts a node.
     */
    public GlMapLayer(GlLayer parent, StateFactory context, org.mapsforge.map.layer.labels.LabelStore layer, BitmapSource host) {
        super(parent, context);
        this.objectIndex = new PoiLayer(layer);
        this.filters.add(new MarkerOverlayRenderer());
        this.context = context;
        this.viewHost = host;
        host.addListener(this);
    }

    @Override
    public final void draw(float[] matrix, RenderQuality quality) {
        // The flag is cleared before laying out, so a request raised while layout runs still
        // triggers a layout on the next draw.
        if (this.isNeedsLayout()) {
            this.clearNeedsLayout();
            this.layoutMarkers();
            this.updateViewMatrix();
        }

        for (int i = 0; i < this.visibleMarkers.size(); ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).draw(matrix, quality);
        }

    }

    @Override
    public final synchronized void onMatrixChanged(float[] matrix) {
        // Copying keeps inputMatrix independent of later writes to the caller's array.
        System.arraycopy(matrix, 0, this.inputMatrix, 0, 16);
        this.updateViewMatrix();
    }

    private void updateViewMatrix() {
        // viewMatrix is rebuilt from inputMatrix and then handed by reference to every visible
        // marker.
        System.arraycopy(this.inputMatrix, 0, this.viewMatrix, 0, 16);

        for (int i = 0; i < this.visibleMarkers.size(); ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onMatrixChanged(this.viewMatrix);
        }

    }

    @Override
    public final boolean onItemTap(TreeNode item) {
        // A node without a marker, e.g. one never laid out or dropped by onAttach, reports false
        // with no side effects.
        BitmapTextureLayer texture = (BitmapTextureLayer) this.markers.get(item);
        return texture == null ? false : this.onLayerTap(texture);
    }

    @Override
    public final boolean onLayerTap(BitmapTextureLayer layer) {
        BitmapOverlayRenderer overlay = null;

        // Picks the first filter that accepts the marker's node; overlay is reset after each
        // rejection, so it stays null when none accepts.
        for (int i = 0; i < this.filters.size(); ++i) {
            TreeNode item = layer.getOwner().getCommand();
            overlay = (BitmapOverlayRenderer) this.filters.get(i);
            if (overlay.acceptsItem(item)) {
                break;
            }

            overlay = null;
        }

        if (overlay != null) {
            TreeNode item = layer.getOwner().getCommand();
            if (item instanceof Poi) {
                Poi poi = (Poi) item;
                FloatPoint size = poi.getIcon();
                // Tile size is the icon's fractional size times viewWidth in pixels for both axes,
                // e.g. 0.1 by 0.05 in a 1080-wide view asks for 108 by 54.
                return this.getRoot().requestTile(Math.round(size.getX() * (float) this.viewWidth), Math
                        .round(size.getY() * (float) this.viewWidth), overlay, layer);
            }
        }

        // Items that are not Poi, or that no filter accepts, get no tile and return false.
        return false;
    }

    /**
     * w must be non-zero, or aspectRatio becomes infinite or NaN; the index receives the same
     * size.
     */
    public final void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.aspectRatio = (float) h / (float) w;
        this.objectIndex.setSize(w, h);
    }

    @Override
    public final void onAttach() {
        // Each new surface attaches again, so the earlier registration is dropped first.
        MapController.getInstance().removeListener(this);
        MapController.getInstance().addListener(this);
        // With the map emptied, getOrCreateMarker builds new markers on the next layout after
        // reattaching.
        this.markers.clear();
    }

    /**
     * Returns the node's cached marker or builds one bound to its Scene and wired to this layer's
     * scheduler and tap handling. It is stored, attached and passed through onLayerTap, which
     * requests its first tile.
     */
    private BitmapTextureLayer getOrCreateMarker(TreeNode node) {
        BitmapTextureLayer marker = (BitmapTextureLayer) this.markers.get(node);
        if (marker == null) {
            int recycled = this.recycledMarkers.size();
            if (recycled > 0) {
                // a recycled marker is only reset, a new one is created below
                ((TexturedQuad) this.recycledMarkers.remove(recycled - 1)).setLayout(TEMP_RECT, VerticalAlign.CENTER,
                        HorizontalAlign.CENTER);
            }

            marker = new BitmapTextureLayer(this, 1);
            Scene scene = node.getRenderable(this);
            scene.setCurrent(marker);
            marker.setAnimationScheduler(this.getAnimationScheduler());
            marker.pendingUpdate = true;
            marker.tapListener = this;
            marker.getOwner().pick(marker);
            // Stored before onAttach and onLayerTap, so the node already resolves to this marker
            // during those calls.
            this.markers.put(node, marker);
            marker.onAttach();
            this.onLayerTap(marker);
        }

        return marker;
    }

    private synchronized void layoutMarkers() {
        // 2 to the power 0 is 1, so the scale steps below leave sizes unchanged.
        double cumulativeScale = Math.pow(2.0D, 0.0D);
        float[] transformMatrix = new float[16];
        // Rotates points about the view centre (0.5, 0.5) by the bearing, then moves y down by
        // (aspectRatio - 1) / 2; e.g. at aspectRatio 1.5 the centre lands at (0.5, 0.75), the
        // middle of the 1 by 1.5 area.
        this.transform.reset();
        this.transform.postTranslate(-0.5F, -0.5F);
        this.transform.postRotate(MapController.getInstance().getBearing());
        this.transform.postScale((float) cumulativeScale, (float) cumulativeScale);
        this.transform.postTranslate(0.5F, 0.5F + (this.aspectRatio - 1.0F) / 2.0F);
        android.opengl.Matrix.setIdentityM(transformMatrix, 0);
        android.opengl.Matrix.translateM(transformMatrix, 0, -0.5F, -0.5F, 0.0F);
        android.opengl.Matrix
                .scaleM(transformMatrix, 0, (float) (1.0D * cumulativeScale), (float) (cumulativeScale
                        * 1.0D), 1.0F);
        Poi[] pois = this.objectIndex.getPois();
        // Points are packed as x,y pairs, so item i sits at indices 2i and 2i+1; an empty index
        // leaves the visible list empty.
        float[] points = new float[pois.length * 2];
        GeoPoint[] query = new GeoPoint[points.length / 2];

        for (int i = 0; i < query.length; ++i) {
            query[i] = pois[i].getLocation();
        }

        MapController.getInstance().toViewportPoints(points, query);
        // The bearing transform is applied in place to the viewport positions.
        this.transform.mapPoints(points);
        this.visibleMarkers.clear();

        for (int idx = 0; idx < query.length; ++idx) {
            Poi poi = pois[idx];
            float halfWidth = poi.getIcon().getX() / 2.0F;
            float halfHeight = poi.getIcon().getY() / 2.0F;
            float x = points[idx * 2];
            float y = points[idx * 2 + 1];
            boolean off = false;
            // A marker is culled only when the circle around its icon lies fully past an edge;
            // e.g. an icon of 0.06 by 0.08 has radius 0.05, so x = -0.04 is kept and x = -0.06 is
            // culled.
            float radius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
            if (x + radius < 0.0F) {
                off = true;
            } else if (x - radius > 1.0F) {
                off = true;
            }

            if (y + radius < 0.0F) {
                off = true;
            } else if (y - radius > this.aspectRatio) {
                off = true;
            }

            // The icon rectangle is centred on the projected point, in the same unit space.
            this.markerBounds.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            if (!off) {
                // Each marker receives its own RectF rather than the shared markerBounds.
                RectF bounds = new RectF();
                BitmapTextureLayer marker = this.getOrCreateMarker(poi);
                bounds.set(this.markerBounds);
                marker.onBoundsChanged(bounds);
                this.visibleMarkers.add(marker);
            }
        }

        this.markerBounds.set(this.viewBounds);
        this.updateViewMatrix();
    }

    @Override
    public final void onBoundsChanged(RectF bounds) {
        // Culling uses the fixed 0..1 by 0..aspectRatio space, not these bounds.
        this.viewBounds.set(bounds);
        this.requestRedraw();
    }

    @Override
    public final boolean onDrag(float x, float y) {
        // This layer never consumes drags.
        return false;
    }

    @Override
    public final synchronized void onLayerIndex(int layerIndex) {
        // Only visible markers are told; culled markers keep their previous index.
        int marker = this.visibleMarkers.size();

        for (int i = 0; i < marker; ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onLayerIndex(layerIndex);
        }

    }

    @Override
    public final synchronized void onHide() {
        int marker = this.visibleMarkers.size();

        for (int i = 0; i < marker; ++i) {
            ((TexturedQuad) this.visibleMarkers.get(i)).onHide();
        }

    }

    @Override
    public final void onViewportChanged(BoundingBox box) {
        // Viewport moves need only a new layout from the current index; onChanged handles index
        // refreshes.
        this.requestRedraw();
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onChanged() {
        // The index refresh runs in updateTask, not on the calling thread.
        this.updateTask.trigger();
    }

    @Override
    public final void onNodeChanged() {
        this.requestRedraw();
    }

    @Override
    public final void onScroll(float x, float y) {
    }

    @Override
    public final void onFling(float x, float y) {
    }

    @Override
    public final void onLongPress(float x, float y) {
    }
}
