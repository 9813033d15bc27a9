/*
 * Turns the labels a mapsforge LabelStore holds for the tiles under the current viewport into Poi
 * children. refreshPois derives the tile set from MapController's viewport and fetches items only
 * when that set or the store version changed. It converts each item's pixel position back to
 * latitude and longitude and wraps symbols as BitmapMapItem and point texts as TextLabel. The new
 * list replaces pois wholesale, and getPois serves a cached array snapshot that each change
 * clears. setSize must run before refreshPois, since text label sizes are divided by width.
 */
package com.fenbefen.gps.cache;

import android.graphics.Bitmap;

import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.ui.BitmapMapItem;
import com.fenbefen.gps.ui.FloatPoint;
import com.fenbefen.gps.ui.TextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PoiLayer extends TreeNode {
    ArrayList pois;
    Poi[] poiArray;
    final org.mapsforge.map.layer.labels.LabelStore labelStore;
    /**
     * Set to 2 in the constructor; it divides width for label sizes and multiplies the text size.
     */
    float density;
    float aspectRatio;
    int width;
    int height;
    List tileItems;
    /**
     * lastVersion and lastTiles form the cache key for tileItems.
     */
    int lastVersion;
    Set lastTiles;

    public TreeNode[] getChildren() {
        return getPois();
    }

    public PoiLayer(org.mapsforge.map.layer.labels.LabelStore labelStore) {
        pois = new ArrayList();
        density = 2;
        this.labelStore = labelStore;
    }

    public TreeNode getParent() {
        return null;
    }

    /**
     * Rebuilt from pois only after addChild or replacePois has cleared it.
     */
    public synchronized Poi[] getPois() {
        if(poiArray == null) {
            poiArray = (Poi[]) pois.toArray(new Poi[pois.size()]);
        }
        return poiArray;
    }

    public NodeType getType() {
        return NodeType.POI_HOLDER;
    }

    public synchronized void addChild(TreeNode child) {
        pois.add((Poi) child);
        poiArray = null;
    }

    private synchronized void replacePois(ArrayList newPois) {
        pois.clear();
        pois.addAll(newPois);
        poiArray = null;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        aspectRatio = (float) height / (float) width;
    }

    public void refreshPois() {
        ArrayList newPois = new ArrayList();
        MapController component = MapController.getInstance();
        // Zoom comes from the latitude span and is floored, e.g. 12.7 becomes 12.
        byte zoomLevel = (byte) Math.floor(component.getViewport().getAltZoomLevel());
        // Copied so normalizing the corners leaves the viewport unchanged.
        BoundingBox bbox = new BoundingBox(component.getViewport());
        bbox.topLeft.normalize();
        bbox.bottomRight.normalize();
        // min and max keep west no greater than east after normalizing; the mapsforge box takes
        // min lat, min lon, max lat, max lon, and tiles are 512 pixels.
        double minLon = Math.min(bbox.topLeft.getLongitude(), bbox.bottomRight.getLongitude());
        double maxLon = Math.max(bbox.topLeft.getLongitude(), bbox.bottomRight.getLongitude());
        Set tiles = org.mapsforge.map.util.LayerUtil.getTiles(new org.mapsforge.core.model.BoundingBox(bbox.bottomRight.getLatitude(), minLon, bbox.topLeft.getLatitude(), maxLon), zoomLevel, 512);
        // Items are fetched again only when the tile set or labelStore.getVersion() changes; otherwise the
        // previous list is reused.
        if(!tiles.equals(lastTiles) || lastVersion != labelStore.getVersion()) {
            lastTiles = tiles;
            lastVersion = labelStore.getVersion();
            tileItems = labelStore.getVisibleItems(tiles);
        }
        // With no items the method returns early and the previous POIs stay.
        if(tileItems == null) return;
        // Sorts the cached list in place by the elements' natural order, so the new Poi entries
        // follow that order.
        Collections.sort(tileItems);
        int size = 0;
        double scaleFactor = 0;
        for(Iterator i = tileItems.iterator(); i.hasNext();) {
            org.mapsforge.core.mapelements.MapElementContainer element = (org.mapsforge.core.mapelements.MapElementContainer) i.next();
            // size and scaleFactor are read from the first tile of lastTiles and reused for all items.
            if(size <= 0) {
                org.mapsforge.core.model.Tile tileData = (org.mapsforge.core.model.Tile) lastTiles.iterator().next();
                size = tileData.tileSize;
                // scaleFactor is 2 to the zoom, e.g. 4096 at zoom 12; with the tile size it maps
                // world pixels back to degrees.
                scaleFactor = org.mapsforge.core.util.MercatorProjection.zoomLevelToScaleFactor(tileData.zoomLevel);
            }
            org.mapsforge.core.model.Point location = element.getPoint();
            double lat = org.mapsforge.core.util.MercatorProjection.pixelYToLatitudeWithScaleFactor(location.y, scaleFactor, size);
            double lon = org.mapsforge.core.util.MercatorProjection.pixelXToLongitudeWithScaleFactor(location.x, scaleFactor, size);
            GeoPoint point = new GeoPoint(lat, lon);
            // E.g. width 1080 and density 2 give 540, so a 270-pixel text width becomes 0.5.
            float logicalDensity = width / density;
            FloatPoint item = null;
            // Elements of any other kind leave item null and are dropped.
            if(element instanceof org.mapsforge.core.mapelements.SymbolContainer) {
                Bitmap markerBmp = org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(((org.mapsforge.core.mapelements.SymbolContainer) element).symbol);
                item = new BitmapMapItem(markerBmp);
            } else if(element instanceof org.mapsforge.core.mapelements.PointTextContainer) {
                org.mapsforge.core.mapelements.PointTextContainer textContainer = (org.mapsforge.core.mapelements.PointTextContainer) element;
                org.mapsforge.map.android.graphics.AndroidGraphicFactory.getPaint(textContainer.paintFront);
                item = TextLabel.of(textContainer.textWidth / logicalDensity, textContainer.textHeight / logicalDensity, textContainer.text, org.mapsforge.map.android.graphics.AndroidGraphicFactory.getPaint(textContainer.paintFront).getColor(), org.mapsforge.map.android.graphics.AndroidGraphicFactory.getPaint(textContainer.paintFront).getTextSize() * density);
            }
            if(item != null) {
                newPois.add(new Poi(this, item, point));
            }
        }
        // Swaps the list under the lock and clears poiArray so the next getPois sees it.
        replacePois(newPois);
    }

}
