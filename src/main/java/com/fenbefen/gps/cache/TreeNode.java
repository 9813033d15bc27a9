/*
 * Base of the file, folder and POI trees: subclasses supply parent, children, type and addChild,
 * while this class holds listeners, per-host renderables and change propagation. markChanged
 * queues a node in one static list shared by all nodes. notifyPendingChanges drains it, calling
 * the node's listeners and then queuing its parent, which the same drain loop picks up, so one
 * change reaches every ancestor up to a node whose getParent is null.
 */
package com.fenbefen.gps.cache;

import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.LayerTapListener;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TreeNode {
    /**
     * Scene renderables, one per host, not the tree children that getChildren returns.
     */
    ArrayList children = new ArrayList();
    ArrayList listeners = new ArrayList();
    /**
     * Guarded by its own monitor; a node sits in it at most once.
     */
    private static ArrayList pendingChanges = new ArrayList();

    public abstract TreeNode getParent();

    public abstract TreeNode[] getChildren();

    public abstract NodeType getType();

    public abstract void addChild(TreeNode child);

    /**
     * Returns false when the listener is newly added and true when it was already present.
     */
    public final synchronized boolean addListener(Listener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
            return false;
        }
        return true;
    }

    public final synchronized boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    // Handles every node queued by markChanged, newest first; returns how many were handled.
    public static int notifyPendingChanges() {
        int result = 0;
        while(true) {
            TreeNode node = null;
            synchronized(pendingChanges) {
                int n = pendingChanges.size();
                if(n == 0) break;
                // Taking from the end handles the newest entry first; the lock is released before
                // listeners run, so they and notifyListeners can call markChanged.
                node = (TreeNode) pendingChanges.remove(n-1);
            }
            if(node == null) break;
            node.notifyListeners();
            result++;
        }
        return result;
    }

    /**
     * Listeners run while this node's lock is held.
     */
    private synchronized void notifyListeners() {
        int n = listeners.size();
        for(int i = 0; i < n; i++) ((Listener) listeners.get(i)).onNodeChanged();
        TreeNode parent = getParent();
        if(parent != null) {
            parent.markChanged();
        }
    }

    public final void markChanged() {
        synchronized(pendingChanges) {
            if(!pendingChanges.contains(this)) {
                pendingChanges.add(this);
            }
        }
    }

    /**
     * Adds only children not already in the list and returns how many were added.
     */
    public final int collectItems(ArrayList virtualItems) {
        int added = 0;
        int n = children.size();
        for(int i=0; i<n; i++) {
            Scene overlay = (Scene) children.get(i);
            if(!virtualItems.contains(overlay)) {
                virtualItems.add(overlay);
                added++;
            }
        }
        return added;
    }

    /**
     * Hosts are matched by identity; the factory is called only when this host has no renderable
     * yet.
     */
    public final synchronized Scene getOrCreateRenderable(ComponentBase host, StateFactory factory) {
        int n = children.size();
        for(int i=0; i<n; i++) {
            Scene renderable = (Scene) children.get(i);
            if(renderable.getHost() == host) {
                return renderable;
            }
        }
        Scene result = factory.createState(host, this);
        children.add(result);
        return result;
    }

    public final synchronized Scene getRenderable(ComponentBase host) {
        StateFactory factory = host.getStateFactory();
        return getOrCreateRenderable(host, factory);
    }

    /**
     * Only children currently showing a primitive get the tap, through that primitive's parent
     * layer.
     */
    public final void refreshRenderables() {
        ArrayList renables = new ArrayList();
        // Works on a copy, so the loop is not affected by renderables added during the taps.
        collectItems(renables);
        for(Iterator i = renables.iterator(); i.hasNext();) {
            Scene renderable = (Scene) i.next();
            GlPrimitive primitive = renderable.getCurrent();
            if(primitive != null) {
                // The primitive's parent must implement LayerTapListener or the cast fails.
                LayerTapListener layer = (LayerTapListener) primitive.getParent();
                layer.onItemTap(this);
            }
        }
    }

    public final void invalidateRenderables() {
        ArrayList renables = new ArrayList();
        collectItems(renables);
        for(Iterator i = renables.iterator(); i.hasNext();) {
            Scene renderable = (Scene) i.next();
            GlPrimitive primitive = renderable.getCurrent();
            if(primitive != null) {
                LayerTapListener model = (LayerTapListener) primitive.getParent();
                model.invalidate();
            }
        }
    }

    /**
     * Drops the children of this node and every descendant. getChildren may return null, as
     * Poi's does.
     */
    public final void resetTree() {
        // Each node clears its own renderables before recursing into its tree children.
        children.clear();
        TreeNode[] nodeChildren = getChildren();
        if(nodeChildren != null) {
            for(int i=0; i<nodeChildren.length; i++) nodeChildren[i].resetTree();
        }
    }

}
