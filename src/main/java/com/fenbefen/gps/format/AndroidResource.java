/*
 * Opens, names and resolves the app's own resources by id. resolve looks names up among this
 * package's raw and drawable resources, so references from a raw-resource KML lead to other app
 * resources. hashCode returns the id itself, which matches equals.
 */
package com.fenbefen.gps.format;

import android.content.res.Resources;

import com.fenbefen.gps.FidgetApplication;

import java.io.InputStream;

/**
 * A ResourceSource backed by an Android resource id. Its identity is the id alone.
 */
public final class AndroidResource extends ResourceSource
{
	final Resources resources;
	int resId;
	
	public static AndroidResource fromName(Resources res, String name)
	{
		// The raw folder is tried before drawable. getIdentifier returns 0 when nothing matches,
		// so a name missing from both gives null.
		int id = res.getIdentifier(name, "raw", FidgetApplication.getInstance().getPackageName());
		if (id <= 0)
			id = res.getIdentifier(name, "drawable", FidgetApplication.getInstance().getPackageName());
		// Found ids are positive, so 0 means no match in either folder.
		if (id > 0)
			return new AndroidResource(res, id);
		return null;
	}

	public AndroidResource(Resources res, int resourceId)
	{
		resources = res;
		resId = resourceId;
	}

	@Override
	public final InputStream openStream()
	{
		// Each call opens a new stream, which the caller closes.
		return resources.openRawResource(resId);
	}

	@Override
	public final ResourceSource resolve(String name)
	{
		return fromName(resources, name);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		// Only resId is compared, so two instances holding different Resources but the same id are
		// equal.
		return obj instanceof AndroidResource
			&& ((AndroidResource)obj).resId == resId;
	}
	
	@Override
	public final int hashCode()
	{
		return resId;
	}

	@Override
	public final String getName()
	{
		// The entry name has no type or extension: R.drawable.attention gives attention.
		return resources.getResourceEntryName(resId);
	}
}
