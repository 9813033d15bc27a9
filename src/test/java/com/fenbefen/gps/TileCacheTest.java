/*
 * Checks the tile side of the map: how tile server entries from JSON are accepted, refused and
 * selected, how a source builds tile URLs and its cache directory, and how a download into a cache
 * bucket slot ends up kept or dropped. The first test works on the shared MapSource registry, so
 * it uses a fresh id on each run. The second runs a local HTTP server and calls DownloadTask.run
 * on the test thread, so the listener's record is complete when run returns. A bucket slot only
 * answers getFile after reloadSlot has accepted its file.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fenbefen.gps.free.R;
import com.fenbefen.gps.tilecache.CacheBucket;
import com.fenbefen.gps.tilecache.DownloadTaskListener;
import com.fenbefen.gps.tilecache.DownloadTask;
import com.fenbefen.gps.tilecache.MapSource;
import com.fenbefen.gps.tilecache.TileUrlMapSource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules under job 12: tile URLs, tile server entries, the tile download and the disk cache slots. */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

	@Test
	public void tileServerEntriesAndUrls() throws Exception {
		// nanoTime makes the id unique, so entries loaded earlier in the same run cannot clash
		// with these.
		String id = "t" + System.nanoTime();
		// Three entries: a valid one, a second that reuses the first's name, and one with no url.
		// Only the first is expected to become selectable.
		MapSource.loadFromJson(new JSONArray("[{\"id\":\"" + id + "\",\"url\":\"http://127.0.0.1/%z/%x/%y/%x\",\"name\":\"" + id + "\"},"
				+ "{\"id\":\"" + id + "b\",\"url\":\"http://127.0.0.1/%z\",\"name\":\"" + id + "\"},"
				+ "{\"id\":\"" + id + "c\",\"name\":\"no url\"}]"));
		AppHost.idle();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text);
		// The name clash is reported as a toast that only shows once the main looper has idled.
		assertEquals("Map with name\"" + id + "\" already exists", toast.getText().toString());

		MapSource.selectById(id);
		TileUrlMapSource map = (TileUrlMapSource) MapSource.getCurrent();
		// Only the first of each placeholder is replaced.
		assertEquals("http://127.0.0.1/2/3/5/%x", map.buildUrl(3, 5, 2));
		// The cache directory is the app cache dir plus a fixed relative path and the source id,
		// so each source keeps its own tree.
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "com.fenbefen.gps/cache/" + id), map.getCacheDir());
		// Unknown or refused ids leave the selection alone; the next source after the last is the first.
		MapSource.selectById(id + "b");
		MapSource.selectById(id + "c");
		assertEquals(map, MapSource.getCurrent());
		MapSource.selectNext();
		assertEquals("Tiles Courtesy of \"MapQuest\" http://www.mapquest.com/", MapSource.getCurrent().getCopyright());
	}

	@Test
	public void downloadReportsOutcomeAndBucketKeepsOnlyGoodFiles() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reports below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", ex -> {
			// A declared length of 3 followed by exactly three bytes; the 404 handler's length of
			// -1 sends no body.
			ex.sendResponseHeaders(200, 3);
			OutputStream o = ex.getResponseBody();
			o.write(new byte[] { 1, 2, 3 });
			o.close();
		});
		server.createContext("/missing", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		final List<Object> outcome = new ArrayList<Object>();
		// Records progress as progress/remaining and the finish as tag:success, in call order.
		DownloadTaskListener listener = new DownloadTaskListener() {
			public void onProgress(Object tag, long progress, long remaining) {
				outcome.add(progress + "/" + remaining);
			}

			public void onFinished(DownloadTask task, Object tag, boolean success, boolean aborted) {
				outcome.add(tag + ":" + success);
			}
		};
		try {
			CacheBucket bucket = new CacheBucket(new File(RuntimeEnvironment.getApplication().getCacheDir(), "b0"));
			// addTile reserves a slot for the key (3, 5, 2) and names its file; the download
			// writes straight to that path.
			int slot = bucket.addTile(3, 5, 2);
			File file = bucket.getFileAt(slot);
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			new DownloadTask("tile", null, new URL(base + "/ok"), file.getPath(), listener).run();
			// One progress call with all 3 bytes done and 0 left, then success.
			assertEquals("[3/0, tile:true]", outcome.toString());
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
			// reloadSlot accepts the written file, and only then does getFile return it for the
			// same key.
			assertTrue(bucket.reloadSlot(slot, file, false));
			assertEquals(file, bucket.getFile(3, 5, 2));

			// A server error fails the download and leaves an empty file, which the slot drops.
			outcome.clear();
			int other = bucket.addTile(4, 5, 2);
			File empty = bucket.getFileAt(other);
			new DownloadTask("tile", null, new URL(base + "/missing"), empty.getPath(), listener).run();
			// No progress entry: the 404 ends the download before any body is read, and it is
			// reported as a failure.
			assertEquals("[tile:false]", outcome.toString());
			// The empty file is refused and deleted, and the key no longer has a file.
			assertFalse(bucket.reloadSlot(other, empty, false));
			assertFalse(empty.exists());
			assertNull(bucket.getFile(4, 5, 2));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}
}
