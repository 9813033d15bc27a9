/*
 * Holds the list of Folder nodes, skipping duplicates by exact path string, and serves them as a
 * cached array that each addition clears.
 */
package com.fenbefen.gps.cache;

import java.util.ArrayList;

public final class FolderRoot extends TreeNode {
    ArrayList folderList = new ArrayList();
    Folder[] folderArray;
    final FileManager owner;

    FolderRoot(FileManager fileManager) {
        owner = fileManager;
    }

    public TreeNode getParent() {
        return null;
    }

    public synchronized TreeNode[] getChildren() {
        if(folderArray == null) {
            // The snapshot is shared with callers until the next addition.
            folderArray = (Folder[]) folderList.toArray(new Folder[folderList.size()]);
        }
        return folderArray;
    }

    public NodeType getType() {
        return NodeType.FOLDERS;
    }

    public synchronized void addFolder(String path) {
        if(!containsFolder(path)) {
            folderArray = null;
            folderList.add(new Folder(this, path));
        }
    }

    /**
     * Accepts only Folder nodes; the cast fails for any other type.
     */
    public synchronized void addChild(TreeNode node) {
        Folder folder = (Folder) node;
        if(!containsFolder(folder.path)) {
            folderArray = null;
            folderList.add(folder);
        }
    }

    /**
     * Paths compare as plain strings, so /sdcard and /sdcard/ count as different folders.
     */
    private synchronized boolean containsFolder(String path) {
        int n = folderList.size();
        for(int i=0; i<n; i++) {
            Folder folder = (Folder) folderList.get(i);
            if(folder.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

}
