/*
 * Copies each file under the app's "external" asset folder into an "assets" directory inside the
 * cache directory. extractAll builds a short-lived instance that holds the Context, lists the
 * folder and passes each "external/<name>" path to copyAsset, which streams the copy in 64 KB
 * chunks.
 */
package com.fenbefen.gps.tilecache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetExtractor {

	Context context;

	public static void extractAll(Context context) {
		AssetExtractor e = new AssetExtractor();
		e.context = context;
		try {
			String[] assets = e.context.getAssets().list("external");
			if (assets != null) {
				String[] arr = assets;
				int i = 0;
				assets = null;
				for (int l = arr.length; i < l; i++) {
					String asset = arr[i];
					e.copyAsset((new StringBuilder("external/")).append(asset)
							.toString());
				}

			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void copyAsset(String name) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getAssets().open(name);
			// available() stands in for the asset's size in the up-to-date check below.
			long length = in.available();
			File dir = new File(context.getCacheDir(), "assets");
			dir.mkdirs();
			// Cuts off the folder name but keeps the separator, so "external/tiles.db" becomes
			// "/tiles.db", which new File(dir, name) resolves to a child of dir.
			int i = name.indexOf(File.separatorChar);
			name = name.substring(Math.max(i, 0));
			File f = new File(dir, name);
			// An existing copy with the same length is kept and nothing is read; a copy of a
			// different length is deleted and written again.
			if (f.exists()) {
				if (f.length() != length) {
					f.delete();
				} else {
					return;
				}
			}
			out = new FileOutputStream(f);
			byte[] buffer = new byte[65536];
			for (;;) {
				int n = in.read(buffer);
				if (n == -1)
					break;
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e("CacheSync", "Failed reading asset", e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}
}
