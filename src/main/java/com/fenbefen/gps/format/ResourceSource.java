/*
 * Defines a named source that opens input streams and resolves related paths.
 */
package com.fenbefen.gps.format;

import java.io.InputStream;

public abstract class ResourceSource {
	public abstract InputStream openStream();
	public abstract ResourceSource resolve(String path);
	public abstract String getName();
}
