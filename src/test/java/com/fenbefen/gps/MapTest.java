/*
 * Drives the map screen against a local tile server with synthetic touches and button taps,
 * checking the map controller's viewport, tile fetching and disk caching, gesture limits and layer
 * registration. serveTiles writes a dashboard file naming two tile sets and must run before
 * AppHost.start. The server logs every request path in requests, which count filters by prefix.
 * touch, tap and touch2 feed events to the GL view. framesUntil pumps frames until an asynchronous
 * effect shows, and under turns view pixels back into coordinates so pinch focus can be compared.
 * stopServer shuts the server only if a test started one.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.common.GLView;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.tilecache.MapSource;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the map screen, its gestures and buttons, and the online tile sources. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	// Button centres in view widths: the map's bottom row above the top layer's bottom row.
	static final float ROW_Y = 1.4867f, ZOOM_OUT_X = 0.129f, ZOOM_IN_X = 0.3675f, MAP_TYPE_X = 0.6063f, MAP_MODE_X = 0.845f;

	/**
	 * Copy-on-write because the server thread appends while the test thread iterates in count and
	 * prints the list in assertion messages.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	HttpServer server;

	/** A local tile server and a dashboard file at the storage root naming two of its tile sets. */
	String serveTiles() throws Exception {
		// A blank 256 x 256 image, encoded once as PNG, is the body for every tile request
		// whatever its path.
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		final byte[] body = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The path is logged before answering, so a request counts as soon as it reaches the
			// server.
			requests.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, body.length);
			OutputStream o = ex.getResponseBody();
			o.write(body);
			o.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		// Two entries, sets a and b, give the map type button a second source to move to.
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "tiles.gfs"));
		w.write("{\"tile_servers\":[" + entry(port, "a") + "," + entry(port, "b") + "]}");
		w.close();
		// The returned id is the MapTypeId the first test selects and the name of its on-disk
		// cache directory in cacheDir.
		return "a" + port;
	}

	static String entry(int port, String set) {
		return "{\"id\":\"" + set + port + "\",\"url\":\"http://127.0.0.1:" + port + "/" + set + "/%z/%x/%y.png\",\"name\":\"Local " + set + port + "\",\"copyright\":\"Local " + set + "\"}";
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	static void touch(AppHost host, int action, long down, long time, float x, float y) {
		// x and y are both in view widths and both scaled by WIDTH, so ROW_Y of 1.4867 on a 480 px
		// wide view lands about 714 px down.
		host.activity.getGLView().onTouchEvent(MotionEvent.obtain(down, time, action, x * AppHost.WIDTH, y * AppHost.WIDTH, 0));
	}

	static void tap(AppHost host, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(host, MotionEvent.ACTION_DOWN, t, t, x, y);
		// The up comes 50 ms after the down at the same point, so the view reads a tap rather than
		// a drag; the frame then lets the tapped button act.
		touch(host, MotionEvent.ACTION_UP, t, t + 50, x, y);
		host.frame();
	}

	/** Draws frames until the condition holds or about twenty seconds pass. */
	static boolean framesUntil(AppHost host, java.util.function.BooleanSupplier done) throws InterruptedException {
		// 200 rounds of one frame and a 100 ms sleep give the twenty seconds; the condition is
		// checked again at the end, so the result is right even when the loop ran out.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			host.frame();
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	/** No tile waits for its load task and no download runs, so no request is still to come. */
	static boolean loadsDone(MapRenderer renderer) {
		Object tiles = renderer.getTileManager();
		// Both private collections must be empty: the tile manager's loadingTiles and the pending
		// map of the recycler's online layer.
		return ((List<?>) ReflectionHelpers.getField(tiles, "loadingTiles")).isEmpty()
				&& ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(tiles, "recycler"), "onlineLayer"), "pending")).isEmpty();
	}

	int count(String prefix) {
		int n = 0;
		for (String r : requests)
			if (r.startsWith(prefix))
				n++;
		return n;
	}

	@Test
	public void tilesDownloadCacheAndReuseWhileMapPansZoomsAndSwitchesType() throws Exception {
		String local = serveTiles();
		// Selecting the local set before start makes the app open on it.
		FidgetApplication.getPrefsManager().setValue(PrefKey.MapTypeId, local);
		AppHost host = AppHost.start();
		MapController map = MapController.getInstance();
		map.moveTo(new GeoPoint(48.85, 2.35), 14);
		assertEquals("Local a", MapSource.getCurrent().getCopyright());

		// At zoom 14 the 480 px view draws level 14 tiles, each fetched once and cached on disk.
		assertTrue(framesUntil(host, () -> count("/a/14/") > 0 && new File(cacheDir(host, local)).list().length > 0));
		// Coarser tiles are fetched at the same time as stand-ins, so any of them may reach the server first; none is finer.
		assertTrue(requests.toString(), count("/a/15/") == 0);
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		// Whole tile coordinates of the centre at level 14, used to look up the tile that covers
		// it.
		int x = (int) new GeoPoint(48.85, 2.35).getPixelX(14), y = (int) new GeoPoint(48.85, 2.35).getPixelY(14);
		// Waiting for loadsDone as well makes the request count below stable, so a late download
		// cannot pass for a refetch.
		assertTrue(framesUntil(host, () -> renderer.getTileManager().getTile(x, y, 14, true) != null && loadsDone(renderer)));

		// A new GL context drops the tiles in memory; they come back from the disk cache, not the server.
		int fetched = requests.size();
		// Calling the GL callbacks directly, with null arguments, acts as a fresh context for the
		// renderer.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, AppHost.WIDTH, AppHost.HEIGHT);
		assertTrue(framesUntil(host, () -> renderer.getTileManager().getTile(x, y, 14, true) != null));
		// An unchanged request count proves every tile came back from disk.
		assertEquals(fetched, requests.size());

		// Pan a quarter view to the right, as GLView's scroll does.
		double lon = map.getViewport().getCenterLongitude(), lat = map.getViewport().getCenterLatitude();
		// One tile's longitude span at zoom 14: 360 / 2^14 is about 0.02197 degrees. The view is
		// one tile unit wide, so a 0.25 scroll moves the centre about 0.0055 degrees east.
		double width = 360 / Math.pow(2, 14);
		renderer.dispatchScroll(0.25f, 0);
		assertEquals(lon + width / 4, map.getViewport().getCenterLongitude(), width / 100);
		assertEquals(lat, map.getViewport().getCenterLatitude(), 1e-6);

		// Zoom buttons step half a level about the centre.
		tap(host, ZOOM_IN_X, ROW_Y);
		assertEquals(14.5, map.getViewport().getZoomLevel(), 1e-6);
		// Two half steps down from 14.5 give 13.5.
		tap(host, ZOOM_OUT_X, ROW_Y);
		tap(host, ZOOM_OUT_X, ROW_Y);
		assertEquals(13.5, map.getViewport().getZoomLevel(), 1e-6);

		// Map type moves to the next tile source, whose tiles come from its own URL.
		tap(host, MAP_TYPE_X, ROW_Y);
		assertEquals("Local b", MapSource.getCurrent().getCopyright());
		assertTrue(framesUntil(host, () -> count("/b/") > 0));
	}

	/** Two fingers at view points (x0, y0) and (x1, y1) of a view that sits 50 px below the screen's top. */
	static void touch2(AppHost host, int action, long down, float x0, float y0, float x1, float y1) {
		// The second pointer gets id 1; the first keeps the default 0.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[1].id = 1;
		// Points are placed 50 px lower and the event is then offset back by -50, so the view
		// coordinates are the given points while the raw ones lie 50 px lower.
		at[0].x = x0; at[0].y = y0 + 50; at[1].x = x1; at[1].y = y1 + 50;
		at[0].pressure = at[1].pressure = 1;
		// Two pointers, with precision 1 on both axes and no meta, button or edge flags.
		MotionEvent e = MotionEvent.obtain(down, down + 10, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		e.offsetLocation(0, -50);
		host.activity.getGLView().onTouchEvent(e);
	}

	/** The map point under the view point (x, y) in pixels, as tile units at the viewport's zoom. */
	static double[] under(float x, float y) {
		BoundingBox box = MapController.getInstance().getViewport();
		GeoPoint c = new GeoPoint(box.getCenterLatitude(), box.getCenterLongitude());
		double z = box.getZoomLevel();
		// The view is one tile unit wide, so a pixel offset from the view centre divided by WIDTH
		// is an offset in tile units; the vertical offset is measured from HEIGHT / 2 but scaled
		// by WIDTH as well, because tiles are square.
		GeoPoint p = new GeoPoint(0, 0).setTile(c.getPixelX(z) + (x - AppHost.WIDTH / 2f) / AppHost.WIDTH, c.getPixelY(z) + (y - AppHost.HEIGHT / 2f) / AppHost.WIDTH, z);
		return new double[] { p.getLatitude(), p.getLongitude() };
	}

	@Test
	public void aPinchBelowTheStatusBarZoomsAboutItsFocus() throws Exception {
		AppHost host = AppHost.start();
		MapController map = MapController.getInstance();
		map.moveTo(new GeoPoint(48, 11), 10);
		host.frame();
		// (120, 200) is the midpoint of both finger pairs: (60, 350) and (180, 50) at the start,
		// (48, 380) and (192, 20) after the move.
		double[] focus = under(120, 200);
		long t = SystemClock.uptimeMillis();
		// The first finger's pixel position is divided by WIDTH because touch scales by it.
		touch(host, MotionEvent.ACTION_DOWN, t, t, 60f / AppHost.WIDTH, 350f / AppHost.WIDTH);
		// The second finger lands 50 px below the screen's top edge band, at the view's top, off the centre.
		touch2(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 60, 350, 180, 50);
		// The finger gap grows from (120, 300) to (144, 360), a factor of 1.2 about the unchanged
		// midpoint, so the zoom should rise by log2 1.2, about 0.263.
		touch2(host, MotionEvent.ACTION_MOVE, t, 48, 380, 192, 20);
		host.frame();
		assertEquals(10 + Math.log(1.2) / Math.log(2), map.getViewport().getZoomLevel(), 1e-3);
		double[] after = under(120, 200);
		assertEquals(focus[0], after[0], 1e-4);
		assertEquals(focus[1], after[1], 1e-4);
	}

	static String cacheDir(AppHost host, String id) {
		// The tile cache for a source lies in com.fenbefen.gps/cache/<id> under the activity's
		// cache directory.
		return new File(new File(host.activity.getCacheDir(), "com.fenbefen.gps/cache"), id).getPath();
	}

	@Test
	public void flingSwipeMapModeAndZoomLimits() throws Exception {
		AppHost host = AppHost.start();
		MapController map = MapController.getInstance();
		map.moveTo(new GeoPoint(10, 20), 10);
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		host.frame();

		// A fling keeps the map moving over the next frames, slowing down until it stops.
		double lon = map.getViewport().getCenterLongitude();
		// A negative x velocity moves the centre west, so moved below is positive.
		renderer.dispatchFling(-1f, 0);
		// 100 frames at 100 ms give the fling about ten seconds to run down.
		for (int i = 0; i < 100; i++) { host.frame(); Thread.sleep(100); }
		double moved = lon - map.getViewport().getCenterLongitude();
		assertTrue("moved " + moved, moved > 0);
		host.frame();
		// One more frame leaves the centre unchanged to 1e-9, which shows the fling has stopped
		// rather than merely slowed.
		assertEquals(lon - moved, map.getViewport().getCenterLongitude(), 1e-9);

		// Map mode without a fix toggles compass rotation; turning it off resets north up.
		tap(host, MAP_MODE_X, ROW_Y);
		assertTrue(map.isRotateEnabled());
		map.rotateBy(30);
		assertTrue(map.getBearing() != 0);
		tap(host, MAP_MODE_X, ROW_Y);
		assertFalse(map.isRotateEnabled());
		// Turning rotation off sets the bearing to exactly 0.
		assertEquals(0f, map.getBearing(), 0f);
		// A rotation gesture past 10 degrees leaves the compass mode (free).
		tap(host, MAP_MODE_X, ROW_Y);
		map.setBearing(-15, true);
		assertFalse(map.isRotateEnabled());

		// Zoom stays within levels 2 to 19.
		BoundingBox box = new BoundingBox();
		// A request for zoom 21 is clamped to 19 by setViewport.
		box.setFromCenter(new GeoPoint(10, 20), 21);
		map.setViewport(box, false);
		assertEquals(19, map.getViewport().getZoomLevel(), 1e-6);
		map.moveTo(new GeoPoint(10, 20), 2);
		// Zooming out at level 2 leaves the level at 2.
		tap(host, ZOOM_OUT_X, ROW_Y);
		assertEquals(2, map.getViewport().getZoomLevel(), 1e-6);

		// A fast swipe to the left slides from the map to the dashboard screen.
		long t = SystemClock.uptimeMillis();
		touch(host, MotionEvent.ACTION_DOWN, t, t, 0.8f, 0.8f);
		touch(host, MotionEvent.ACTION_MOVE, t, t + 60, 0.6f, 0.8f);
		// The finger crosses 0.6 view widths, 288 px, in 120 ms, about 2400 px/s.
		touch(host, MotionEvent.ACTION_MOVE, t, t + 120, 0.2f, 0.8f);
		touch(host, MotionEvent.ACTION_UP, t, t + 130, 0.2f, 0.8f);
		assertTrue(framesUntil(host, () -> renderer.getStateMachine().getCurrentIndex() == 1));

		// A new GL surface attaches the map layers again; each stays registered once.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, AppHost.WIDTH, AppHost.HEIGHT);
		// A second surface creation must not register the overlays twice with the map controller's
		// viewport listeners.
		List<?> viewport = ReflectionHelpers.getField(map, "listeners");
		Object places = renderer.getLocationOverlay(), labels = ReflectionHelpers.getField(renderer, "poiLayer");
		assertEquals(1, Collections.frequency(viewport, places));
		assertEquals(1, Collections.frequency(viewport, labels));
		// The service's listeners are copied to an array so Collections.frequency can count them.
		assertEquals(1, Collections.frequency(Arrays.asList(GPSService.getInstance().locationListeners.toArray()), places));
		assertEquals(1, Collections.frequency((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "tileSource"), "listeners"), labels));
	}
}
