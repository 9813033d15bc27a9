package com.fenbefen.gps.gl;

/**
 * Implementations of this interface define a state a control can be in
 * (e.g. selected or not selected).
 */

public interface DisplayState {
	

}
