/*
 * End-of-animation task for FileFidget that zeroes the row's rotation, depth and slide values,
 * then removes the file from the registry.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.FileManager;

import java.io.File;

final class ClearFileTask implements Runnable {
	final FileFidget fidget;

	private final File file;

	public ClearFileTask(FileFidget fidget, File file) {
		this.fidget = fidget;
		this.file = file;
	}

	@Override
	public void run() {
		fidget.rotationX.setValue(0);
		fidget.depth.setValue(0);
		fidget.slide.setValue(0);
		FileManager fileManager = GPSService.getFileRegistry();
		// A refresh is requested right after the removal so the list can rebuild without the file.
		fileManager.removeFile(file);
		fileManager.requestRefresh(true);
	}
}
