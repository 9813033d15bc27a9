/*
 * A GlLayer that keeps the StateFactory passed at construction for building Scenes.
 */
package com.fenbefen.gps.gl;

public abstract class ComponentBase extends GlLayer {
	final StateFactory stateFactory;
	
	public ComponentBase(GlLayer parent, StateFactory stateFactory) {
		super(parent);
		this.stateFactory = stateFactory;
	
	}

	public final StateFactory getStateFactory() {
		return stateFactory;
	}
	
	
}
