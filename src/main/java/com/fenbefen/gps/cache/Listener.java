package com.fenbefen.gps.cache;

public interface Listener {
    /**
     * Called from TreeNode.disposePending for each queued node and its ancestors.
     */
    public void onChanged2();
}
