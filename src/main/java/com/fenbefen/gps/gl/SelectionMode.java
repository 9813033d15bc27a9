package com.fenbefen.gps.gl;

/**
 * Encodes the selection control buttons, select all and 'none' also
 *
 */
public enum SelectionMode implements DisplayState {
	/**
	 * DeselectAll is shown once every node is selected, so a tap clears them.
	 */
	SelectAll(), DeselectAll();
}
