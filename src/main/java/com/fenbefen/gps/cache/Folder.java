/*
 * Leaf node naming one folder path under a FolderRoot; it reports no children and ignores
 * addChild.
 */
package com.fenbefen.gps.cache;

public final class Folder extends Selectable {
    final String path;
    /**
     * Empty rather than null so walkers such as resetTree can loop over it.
     */
    TreeNode[] emptyChildren = new TreeNode[0];
    FolderRoot parent;

    public Folder(FolderRoot root, String path) {
        this.path = path;
        parent = root;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode[] getChildren() {
        return emptyChildren;
    }

    public NodeType getType() {
        return NodeType.FOLDER;
    }

    public void addChild(TreeNode child) {}

    public String getPath() {
        return path;
    }

}
