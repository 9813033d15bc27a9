/*
 * Adds a selection flag to tree nodes, false until setSelected changes it.
 */
package com.fenbefen.gps.cache;

public abstract class Selectable extends TreeNode {
    boolean selected;

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean newValue) {
        selected = newValue;
    }

}
