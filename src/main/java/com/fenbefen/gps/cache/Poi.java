/*
 * Ties one drawable map item, a bitmap or text label built by PoiLayer.refreshPois, to the
 * GeoPoint where it is drawn.
 */
package com.fenbefen.gps.cache;

import com.fenbefen.gps.ui.FloatPoint;

/**
 * A leaf: getChildren returns null, addChild ignores its argument, and getIcon returns the icon.
 */
public final class Poi extends TreeNode {
    final FloatPoint icon;
    final GeoPoint location;
    /**
     * Returned by getParent, so a markChanged on a Poi propagates to its layer.
     */
    final PoiLayer owner;

    public Poi(PoiLayer layer, FloatPoint floatPoint, GeoPoint point) {
        owner = layer;
        icon = floatPoint;
        location = point;
    }

    public TreeNode getParent() {
        return owner;
    }

    public TreeNode[] getChildren() {
        return null;
    }

    public NodeType getType() {
        return NodeType.POI;
    }

    public void addChild(TreeNode child) {}

    public FloatPoint getIcon() {
        return icon;
    }

    public GeoPoint getLocation() {
        return location;
    }

}
