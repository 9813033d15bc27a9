/*
 * Holds one item's display state for a component: the host, the DisplayState that painters read,
 * the current GlPrimitive, and animators keyed by their property's ordinal, with one animator per
 * property. Subclasses supply the bounds, picking, dragging, state and command.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;
import android.util.SparseArray;

import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.Animator;

public abstract class Scene {
	SparseArray animators = new SparseArray();
	protected final ComponentBase host;
	
	DisplayState state; 
	private GlPrimitive current;
	
	public Scene(ComponentBase host) {
		this.host = host;
	}
	
	public abstract void setBounds(RectF r);
	
	public abstract void pick(GlPrimitive prim);
	
	public abstract boolean onDrag(GlPrimitive prim, float offset);
	
	public abstract DisplayState getState();
	
	public abstract TreeNode getCommand();
	
	public GlPrimitive getCurrent() {
		return current;
	}
	
	public final void setCurrent(GlPrimitive prim) {
		// Passing the same primitive does nothing. A new primitive is given this scene as owner
		// before onCurrentChanged runs, and null clears current without calling the hook.
		if (current != prim) {
			current = prim;
			if (current != null) {
				prim.setOwner(this);
				onCurrentChanged(prim);
			}
		}
	}
	
	protected void onCurrentChanged(GlPrimitive p) {
		
	}
	
	
	
	public final ComponentBase getHost() {
		return host;
	}
	

	public void setState(DisplayState state) {
		this.state = state;
	}
	
	public final void registerAnimator(Animator animator) {
		animators.put(animator.getProperty().ordinal(), animator);
	}
	
	public final Animator getAnimator(AnimatedProperty property) {
		return (Animator)animators.get(property.ordinal());
	}
	

	
}
