/*
 * Roots the tree of fetched points: it reports no parent and the POI_HOLDER type, keeps its
 * children in a TypedList of CacheItem, appends whatever node addChild receives, and returns that
 * list as an array both from getItems and as its children.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.cache.CacheItem;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.util.TypedList;

/**
 * Holder of the fetched cache items the service keeps.
 */
public final class CacheGroup extends TreeNode {
	final TypedList items = new TypedList(CacheItem.class);

	public final CacheItem[] getItems() {
		return (CacheItem[]) items.toArray();
	}

	@Override
	public final TreeNode getParent() {
		return null;
	}

	@Override
	public final TreeNode[] getChildren() {
		return getItems();
	}

	@Override
	public final NodeType getType() {
		return NodeType.POI_HOLDER;
	}

	@Override
	public final void addChild(TreeNode child) {
		items.add(child);
	}
}
