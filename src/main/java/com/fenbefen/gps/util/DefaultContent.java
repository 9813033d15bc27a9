/*
 * Copies the bundled raw resources into the import folder as .kmz files, stopping at the first
 * failure, and queues the first few copies for import. ensureDefaults schedules this in the
 * background until the preference flag shows a successful run.
 */
package com.fenbefen.gps.util;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.FileState;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DefaultContent
{
	final static int[] defaultResIds = new int[] {
		R.raw.eiffel_tower,
		R.raw.eurotrip,
		R.raw.great_sphinx_of_giza,
		R.raw.basilica_of_the_sacred_heart,
		R.raw.statue_of_liberty
	};
	
	// number of default files that are imported right after being copied
	final static int eagerCount = (defaultResIds.length * 3) / 5;
	
	static boolean extractDefaults()
	{
		byte[] buffer = new byte[1024];
		boolean ok = true;
		int imported = 0;
		for (int resId : defaultResIds)
		{
			String name = FidgetApplication.getInstance().getResources().getResourceEntryName(resId);
			// The import folder is looked up for each file from the current time, and its parent
			// folders are created before writing.
			File importFolder = GPSService.getImportFolder(System.currentTimeMillis());
			File kmzFile = new File(importFolder, name + ".kmz");
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = FidgetApplication.getInstance().getResources().openRawResource(resId);
				kmzFile.getParentFile().mkdirs();
				out = new FileOutputStream(kmzFile);
				int read;
				// Copies in 1024-byte chunks until read reports no more data.
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			}
			catch (Exception e)
			{
				FlurryAgent.onError("cant_get_def_content", name, e);
				// After a failure the streams are still closed, then the loop stops, so later
				// resources are not copied and the method returns false.
				ok = false;
			}
			// At most eagerCount copied files are added to the file cache and queued, in array order.
			if (ok && imported < eagerCount)
			{
				// With five resources eagerCount is 15 / 5 = 3, so the fourth and fifth files are
				// copied but not queued here.
				ImportThread.enqueue(GPSService.getFileRegistry().getOrCreateFile(kmzFile, FileState.ON_DISK));
				++imported;
			}
			// Close failures are ignored so they cannot change the result.
			if (in != null)
				try { in.close(); } catch (Exception e) { /* ignore */ }
			if (out != null)
				try { out.close(); } catch (Exception e) { /* ignore */ }
			if (!ok)
				break;
		}
		return ok;
	}

	/**
	 * Schedules the task on every call until the flag is set, so a failed run is repeated later,
	 * starting again from the first resource.
	 */
	public static void ensureDefaults()
	{
		if (!FidgetApplication.getPrefsManager().getBoolean(PrefKey.DefaultContentDownloaded))
			FidgetApplication.execute(new ContentDownloadTask(), true);
	}
}
