/*
 * Opens a zip archive once and picks its main document: the first entry, in archive order, whose
 * name ends with a dot and the given extension, ignoring case. openStream reads that entry, and
 * resolve maps a path to a ZipEntrySource sharing this archive; both give null when the archive
 * couldn't be opened.
 */
package com.fenbefen.gps.format;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class ZipKmlSource extends ResourceSource
{
	final File file;
	final String extension;
	final ZipFile zip;
	ZipEntry kmlEntry;
	
	public ZipKmlSource(File f, String ext)
	{
		file = f;
		extension = ext;
		ZipFile zf = null;
		try
		{ zf = new ZipFile(file); }
		catch (ZipException e)
		{ e.printStackTrace(); }
		catch (IOException e)
		{ e.printStackTrace(); }
		// When opening failed, zip is null and kmlEntry is never set, which is what lets
		// openStream return null without touching zip.
		zip = zf;
		if (zip != null)
		{
			// locate the base kml.
			Enumeration e = zip.entries();
			while (e.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)e.nextElement();
				String name = entry.getName();
				int l = name.length();
				// For "doc.kml" with extension "kml", l is 7 and b is 4, so charAt(3) must be '.'
				// and substring(4) is "kml".
				int b = l - extension.length();
				if (l > 4 && name.charAt(b-1) == '.'
					&& name.substring(b).equalsIgnoreCase(extension))
				{
					kmlEntry = entry;
					break;
				}
			}
		}
	}

	@Override
	public final InputStream openStream()
	{
		try
		{ return kmlEntry != null ? zip.getInputStream(kmlEntry) : null; }
		catch (IOException e)
		{ e.printStackTrace(); return null; }
	}

	@Override
	public final ResourceSource resolve(String path)
	{
		if (zip != null)
		{
			// Backslashes become forward slashes, then the whole entry name is matched ignoring
			// case, and the first match wins.
			path = path.replace('\\', '/');
			Enumeration e = zip.entries();
			while (e.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)e.nextElement();
				if (entry.getName().equalsIgnoreCase(path))
					return new ZipEntrySource(this, entry);
			}
		}
		return null;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		return obj instanceof ZipKmlSource ? ((ZipKmlSource)obj).file.equals(file) : false;
	}
	
	@Override
	public final int hashCode()
	{
		return file.hashCode();
	}

	@Override
	public final String getName()
	{
		return file.getName();
	}
}
