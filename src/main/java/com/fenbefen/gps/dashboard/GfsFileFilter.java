/*
 * Accepts names ending in .gfs or .gfz, letting scanStorageFiles pick dashboard files from the
 * external storage directory.
 */
package com.fenbefen.gps.dashboard;

import java.io.File;
import java.io.FilenameFilter;

final class GfsFileFilter implements FilenameFilter {

	final DashboardManager manager;

	GfsFileFilter(DashboardManager owner) {
		this.manager = owner;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.endsWith(".gfs") || filename.endsWith(".gfz");
	}
}
