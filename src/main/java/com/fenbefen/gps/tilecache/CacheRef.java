/*
 * Pairs a bucket slot with the file that a tile download writes into.
 */
package com.fenbefen.gps.tilecache;

import java.io.File;

public final class CacheRef {

	final CacheBucket bucket;
	final int slot;
	final File file;

	CacheRef(CacheBucket bucket, int slot, File file) {
		this.bucket = bucket;
		this.slot = slot;
		this.file = file;
	}
}
