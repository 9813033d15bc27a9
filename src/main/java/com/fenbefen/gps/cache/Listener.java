package com.fenbefen.gps.cache;

public interface Listener {
    /**
     * Called from TreeNode.notifyPendingChanges for each queued node and its ancestors.
     */
    public void onNodeChanged();
}
