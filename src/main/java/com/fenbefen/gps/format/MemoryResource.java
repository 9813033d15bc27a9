/*
 * Serves an in-memory byte array as a named ResourceSource that cannot resolve related paths.
 */
package com.fenbefen.gps.format;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class MemoryResource extends ResourceSource {
	final String name;
	private final byte[] data;
	
	public MemoryResource (String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	@Override
	public final InputStream openStream() {
		// Each call returns a new stream positioned at the first byte.
		return new ByteArrayInputStream(data);
	}

	@Override
	public final ResourceSource resolve(String path) {
		return null;
	}

	@Override
	public final String getName() {
		return name;
	}
}
