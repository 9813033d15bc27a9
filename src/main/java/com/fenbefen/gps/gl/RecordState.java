package com.fenbefen.gps.gl;

 /**
 * An enumeration with the symbol designators for record and pause.
 *
 */
public enum RecordState implements DisplayState {
	/**
	 * Names the symbol shown, not the activity: Pause while recording, Recording while stopped.
	 */
	Recording(), Pause();
}
