/*
 * End action that sets FileFidget.scale to 0, so later rotation and slide updates cause no turn or
 * shift.
 */
package com.fenbefen.gps.fidget;

final class ResetScaleTask implements Runnable {
	final FileFidget fidget;
	public ResetScaleTask(FileFidget fileFidget) {
		this.fidget = fileFidget;
	}
	@Override
	public void run() {
		fidget.scale = 0;
	}
}
