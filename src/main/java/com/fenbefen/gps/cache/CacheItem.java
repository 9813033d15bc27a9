package com.fenbefen.gps.cache;

/**
 * An item of the service's cache holder.
 */
public abstract class CacheItem extends TreeNode {
}
