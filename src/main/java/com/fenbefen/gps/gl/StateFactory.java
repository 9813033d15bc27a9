/*
 * Builds a Scene per host and item; NONE always throws instead.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.TreeNode;

public abstract class StateFactory {

	public static final StateFactory NONE = new NullStateFactory();

	public abstract Scene createState(ComponentBase host, TreeNode item);

}
