package com.fenbefen.gps.cache;

import android.net.Proxy;

import com.fenbefen.gps.FidgetApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract json fetching class that implements a timeout for the returned result.
 */
public abstract class ExpiringJsonLoader implements Runnable {
	JSONObject json;
	long lastUpdate;
	/**
	 * One minute, in milliseconds.
	 */
	final long maxAge = 1000 * 60;
	final File cacheFile;
	boolean fileLoaded;

	/**
	 * Constructor.
	 * @param cacheFile optional file to use as a short-term cache.
	 */
	public ExpiringJsonLoader(File cacheFile) {
		this.cacheFile = cacheFile;
	}

	/**
	 * Returns the most recently loaded object.
	 * @return A json object returned from a previous load.
	 */
	public final JSONObject getJson() {
		return json;
	}

	/**
	 * Refresh if the last load was performed more than {@link #maxAge} ago.
	 * @param now the current time in milliseconds
	 */
	public final synchronized void refreshIfStale(long now) {
		// lastUpdate starts at 0, so the first call always schedules a run. After that, a run is
		// scheduled only once more than 60,000 ms have passed since the last load.
		if (now > lastUpdate + maxAge) {
			FidgetApplication.execute(this, true);
		}
	}

	/**
	 * Returns the URL of the object to be loaded. This is called from
	 * {@link #run}, so it must be thread-safe.
	 * 
	 * @return a url
	 */
	public abstract String getUrl();

	private JSONObject readCache() {
		if (cacheFile == null || !cacheFile.exists() || cacheFile.isDirectory() || cacheFile.length() == 0) {
			return null;
		}
		JSONObject returnValue = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(cacheFile);
			byte[] buf = new byte[(int) cacheFile.length()];
			if (in.read(buf) > 0) {
				String json = new String(buf);
				returnValue = new JSONObject(json);
			}
			// The file's modification time counts as the load time, so a cache written less than a
			// minute ago keeps refreshIfStale from fetching.
			lastUpdate = cacheFile.lastModified();
		} catch (Exception ignored) {

		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return returnValue;
	}

	/** Implements the loading and timeout functions. 
	 * This is called in a separate thread and must be thread-safe.
	 * The first run reads the cache file; otherwise the object is loaded from {@link #getUrl}.
	 */
	@Override
	public void run() {

		// Only the first run reads the file. If it parses, that run skips the network entirely.
		if (json == null && !fileLoaded) {
			json = readCache();
			fileLoaded = true;
			if (json != null) {
				return;
			}
		}

		String url = getUrl();
		// With no URL, json and lastUpdate stay unchanged.
		if (url == null) {
			return;
		}
		JSONObject j;
		try {
			j = fetchJson(url);
		} catch (IOException e) {
			// A failed fetch keeps the old json and lastUpdate, so the next refreshIfStale
			// schedules another attempt.
			return;
		}
		long updateTime = System.currentTimeMillis();
		// Both fields change under the same lock that refreshIfStale uses. A body that is not JSON
		// sets json to null but still advances lastUpdate.
		synchronized (this) {
			json = j;
			lastUpdate = updateTime;
		}

		// Only a parsed result is written back. Write and close failures are ignored, and the
		// in-memory json is kept.
		if (json != null && cacheFile != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(cacheFile);
				out.write(json.toString().getBytes());
			} catch (Exception ignored) {
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fetches objects over http.
	 * 
	 * @param url what to fetch.
	 * @return the resulting object
	 * @throws IOException
	 */
	private static JSONObject fetchJson(String url) throws IOException {

		final HttpParams httpParameters = new BasicHttpParams();
		final int timeoutConnection = 60;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		final int timeoutSocket = 60;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		final DefaultHttpClient client = createHttpClient();

		// check for proxy
		String chost = Proxy.getDefaultHost();
		int cport = Proxy.getDefaultPort();
		// A proxy is set only when the platform reports a non-empty default host.
		if (chost != null && chost.length() > 0) {
			HttpHost proxy = new HttpHost(chost, cport);
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		final HttpGet httpget = new HttpGet(url);
		HttpResponse response = null;
		int tries = 5;
		// There are at most 5 attempts, with a 5 s sleep after each failed one except the last.
		// The last failure is rethrown as an IOException. In the worst case this adds 20 s of
		// sleeping.
		while (tries-- > 0) {
			try {
				response = client.execute(httpget);
			} catch (Exception e) {
				if (tries == 0) {
					throw new IOException(e);
				}
			}

			if (response == null) {
				try {
					Thread.sleep(1000 * 5);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}
			} else {
				break;
			}
		}

		JSONObject result = null;
		if (response != null) {
			// A response body that is not JSON yields null, not an exception.
			String data = EntityUtils.toString(response.getEntity());
			try {
				result = new JSONObject(data);
			} catch (JSONException ignored) {
			}
		}
		return result;
	}

	/**
	 * The client has a 30 s connect timeout, a 60 s read timeout and TCP_NODELAY. Its thread-safe
	 * pool holds at most 8 connections, and the per-route limit is also 8.
	 */
	private static synchronized DefaultHttpClient createHttpClient() {
		final DefaultHttpClient defaultClient = new DefaultHttpClient();

		final ClientConnectionManager mgr = defaultClient.getConnectionManager();

		HttpParams params = defaultClient.getParams();
		final int CONNECTION_TIMEOUT_MS = 30 * 1000;
		final int SO_TIMEOUT_MS = 60 * 1000;
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT_MS);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		final int maxConn = 8;
		ConnManagerParams.setMaxTotalConnections(params, maxConn);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new MaxConnPerRoute());

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());

		return new DefaultHttpClient(cm, params);
	}
}
