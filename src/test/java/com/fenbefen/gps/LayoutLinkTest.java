/*
 * Serves dashboard layouts from a local HTTP server and opens them through LinkActivity as a
 * browser link would, then checks the selected dashboard, the renderer's detail level and the
 * toasts. serve builds the zip and starts the server before each test, and stop shuts it after.
 * open drives the activity until it finishes. The tests then read the outcome from the activity it
 * started, the preferences and the GL renderer. The request path alone picks each response, so a
 * test chooses success, a 404 or a broken file just by the name it opens.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.dashboard.DashboardTest;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.LazyMapLayer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: a dashboard layout opened by a link is downloaded and selected, or its failure is told. */
@RunWith(RobolectricTestRunner.class)
public class LayoutLinkTest {

	/**
	 * One dashboard named Linked with a speed readout and a compass image gauge whose
	 * min_detail_level of 2 the first test expects back as the dashboard manager's max zoom.
	 */
	static final String LAYOUT = "{\"dashboards\":[{\"name\":\"Linked\",\"elements\":[{\"data\":\"speed\",\"rect\":{\"width\":0.5,\"height\":0.1}},"
			+ "{\"data\":\"compass\",\"type\":\"image\",\"image\":\"needle.png\",\"rect\":{\"y\":0.1,\"width\":0.5,\"height\":0.3},\"min_detail_level\":2}]}]}";

	HttpServer server;
	/**
	 * Built once per test in serve and returned for any path ending in .gfz.
	 */
	byte[] zip;

	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry("linked.gfs"));
		// The layout inside the archive is renamed Zipped, so the zipped test can tell it apart
		// from the plain download.
		out.write(LAYOUT.replace("Linked", "Zipped").getBytes());
		// The second entry takes the image name the compass gauge refers to, so extracting the
		// archive puts the image beside the layout.
		out.putNextEntry(new ZipEntry("needle.png"));
		out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
		out.close();
		zip = bytes.toByteArray();
		// Port 0 lets the system pick a free port; open reads it back from getAddress, so no fixed
		// port can clash between runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The .gfz suffix is tested before the /bad prefix: a .gfz path gets the zip, a /bad
			// path gets an unterminated JSON array that cannot parse, and any other path gets
			// LAYOUT.
			byte[] body = path.endsWith(".gfz") ? zip : path.startsWith("/bad") ? "{\"dashboards\":[".getBytes() : LAYOUT.getBytes();
			// A /missing path overrides the chosen body; length -1 sends the 404 with no body,
			// which the activity reports as a failed download.
			if (path.startsWith("/missing")) ex.sendResponseHeaders(404, -1);
			else { ex.sendResponseHeaders(200, body.length); OutputStream o = ex.getResponseBody(); o.write(body); o.close(); }
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, so it does not linger between tests.
		server.stop(0);
	}

	/** Opens the link as a browser would and waits until the link activity closes. */
	LinkActivity open(String file) throws Exception {
		// The URL uses the port the server actually bound.
		Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/" + file);
		LinkActivity link = Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		// Polls up to 1000 times at 20 ms, about twenty seconds, idling the app each round so the
		// download's callbacks on the main thread can run; the assertion then fails the test if
		// the activity never finished.
		for (int i = 0; i < 1000 && !link.isFinishing(); i++) { Thread.sleep(20); AppHost.idle(); }
		assertTrue(link.isFinishing());
		// Runs the messages posted while finishing, such as the toast, before the caller inspects
		// them.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return link;
	}

	static String toast() {
		// Reads the latest toast's text from main_text in its custom view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text)).getText().toString();
	}

	@Test
	public void linkDownloadsWithProgressAndOpensTheAppWithTheLayout() throws Exception {
		AppHost host = AppHost.start();
		LinkActivity link = open("x.gfs");
		// Reads the progress bar's private progress field, which must stand at 1000 once the
		// download has completed.
		assertEquals(1000, (int) (Integer) ReflectionHelpers.getField(link.progressBar, "progress"));
		assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
		// One frame lets the renderer apply the newly selected layout before its detail level is
		// read.
		host.frame();
		assertEquals("Linked", FidgetApplication.getPrefsManager().getString(PrefKey.DashBoardName));
		// 2 comes from the compass element's min_detail_level in LAYOUT.
		assertEquals(2, host.activity.getGLView().getRenderer().getDashboardManager().getMaxZoom());
	}

	@Test
	public void missingOrBrokenLayoutIsReported() throws Exception {
		AppHost host = AppHost.start();
		LinkActivity link = open("missing.gfs");
		// A 404 starts no activity; only the toast naming the URL reports it.
		assertEquals(null, shadowOf(link).getNextStartedActivity());
		assertTrue(toast().startsWith("Failed to download http://127.0.0.1:"));

		link = open("bad.gfs");
		// A layout that fails to parse still opens the main activity, with a format error toast.
		assertNotNull(shadowOf(link).getNextStartedActivity());
		assertEquals("File bad.gfs has incorrect format", toast());
		host.frame();
		// The manager reports 3, not the 2 that LAYOUT would give, so the broken layout was not
		// applied.
		assertEquals(3, host.activity.getGLView().getRenderer().getDashboardManager().getMaxZoom());
	}

	@Test
	public void zippedLayoutBringsItsImages() throws Exception {
		AppHost host = AppHost.start();
		open("y.gfz");
		host.frame();
		assertEquals("Zipped", FidgetApplication.getPrefsManager().getString(PrefKey.DashBoardName));
		MapRenderer renderer = host.activity.getGLView().getRenderer();
		// The compass gauge's first cell is its image layer; a loaded texture shows the image was
		// taken from the archive.
		LazyMapLayer needle = ((LazyMapLayer[]) ReflectionHelpers.getField(DashboardTest.gauge(renderer, Measurement.compass), "cells"))[0];
		assertNotNull(needle.getTexture());
	}
}
