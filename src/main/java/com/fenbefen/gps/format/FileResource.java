/*
 * Wraps a File as a ResourceSource whose equality and hash follow the wrapped file, and resolves
 * relative paths against that file's directory.
 */
package com.fenbefen.gps.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileResource extends ResourceSource {	
	final File file;
	
	public FileResource(File file) {
		this.file = file;
	}
	
	@Override
	public final InputStream openStream() {
		FileInputStream istream = null;
		try {
			istream = new FileInputStream(file);
		}catch (FileNotFoundException e) {}
		return istream;
	}

	@Override
	public final ResourceSource resolve(String path) {
		// Backslashes become the platform separator, so "sub\a.gpx" next to /d/t.gpx resolves to
		// /d/sub/a.gpx.
		path = path.replace('\\', File.separatorChar);
		final File f = new File(file.getParent() + File.separator + path);
		return new FileResource(f);
	}
	
	@Override
	public final boolean equals(Object obj) {
		return obj instanceof FileResource ? ((FileResource)obj).file.equals(file) : false;
	}

	@Override
	public final String getName() {
		return file.getName();
	}

	@Override
	public final int hashCode() {
		return file.hashCode();
	}
}
