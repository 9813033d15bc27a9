/*
 * Runs the default content extraction and, only if every resource was copied, stores and saves the
 * flag that stops DefaultContent.ensureDefaults from scheduling it again.
 */
package com.fenbefen.gps.util;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.PrefKey;

final class ContentDownloadTask implements Runnable
{
	@Override
	public final void run()
	{
		if (DefaultContent.extractDefaults())
		{
			FidgetApplication.getPrefsManager().setValue(PrefKey.DefaultContentDownloaded, Boolean.TRUE);
			FidgetApplication.getPrefsManager().save();
		}
	}
}
