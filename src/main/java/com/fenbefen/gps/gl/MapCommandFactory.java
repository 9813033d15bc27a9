/*
 * StateFactory that builds a MapCommandController for each tree node, casting the node to
 * CommandNode first.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.CommandNode;
import com.fenbefen.gps.cache.TreeNode;

final class MapCommandFactory extends StateFactory {

    @Override
    public final Scene createState(final ComponentBase parent, final TreeNode component) {
        return new MapCommandController(parent, (CommandNode) component);
    }

}
