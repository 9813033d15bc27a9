/*
 * A leaf of the cache tree holding a name and a Location. It registers itself with its parent
 * while constructing, so creating one is all it takes to add it, and it ignores addChild.
 */
package com.fenbefen.gps.cache;

import android.location.Location;

/**
 * A fetched point: a name at a location. It adds itself to its holder and has no children.
 */
public final class CachePoint extends CacheItem {
	final TreeNode parent;
	final String name;
	final Location location;
	TreeNode[] emptyChildren = new TreeNode[0];

	public CachePoint(TreeNode parent, String name, Location location) {
		this.parent = parent;
		this.name = name;
		this.location = location;
		// A null parent throws NullPointerException here, after the fields are set.
		parent.addChild(this);
	}

	@Override
	public final TreeNode getParent() {
		return parent;
	}

	@Override
	public final TreeNode[] getChildren() {
		return emptyChildren;
	}

	@Override
	public final NodeType getType() {
		return NodeType.POI;
	}

	@Override
	public final void addChild(TreeNode node) {
	}

	public final String getName() {
		return name;
	}

	public final Location getLocation() {
		return location;
	}
}
