/*
 * StateFactory that never builds a scene: createState always throws RuntimeException.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.TreeNode;

final class NullStateFactory extends StateFactory {

	NullStateFactory() {
	}

	@Override
	public final Scene createState(ComponentBase host, TreeNode item) {
		throw new RuntimeException();
	}

}
