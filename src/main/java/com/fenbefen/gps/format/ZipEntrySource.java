/*
 * Wraps one entry of an opened zip archive as a resource. Its stream comes from the owning
 * ZipKmlSource's ZipFile, so that archive must stay open while the entry is read. Entries resolve
 * nothing further, and equality and hashing go by the entry alone.
 */
package com.fenbefen.gps.format;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

final class ZipEntrySource extends ResourceSource
{
	final ZipKmlSource zipSource;
	ZipEntry entry;
	
	public ZipEntrySource(ZipKmlSource z, ZipEntry e)
	{
		zipSource = z;
		entry = e;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		return obj instanceof ZipEntrySource
			&& ((ZipEntrySource)obj).entry.equals(entry);
	}
	
	@Override
	public final int hashCode()
	{
		return entry.hashCode();
	}
	
	@Override
	public final InputStream openStream()
	{
		try
		{ return zipSource.zip.getInputStream(entry); }
		catch (IOException e)
		{ e.printStackTrace(); return null; }
	}

	@Override
	public final ResourceSource resolve(String name)
	{
		return null;
	}

	@Override
	public final String getName()
	{
		String name = entry.getName();
		// Keeps only the part after the last separator, so "images/icon.png" gives "icon.png" when
		// the separator is '/'.
		int slash = name.lastIndexOf(File.separatorChar);
		return slash >= 0 ? name.substring(slash + 1) : name;
	}
	
}
