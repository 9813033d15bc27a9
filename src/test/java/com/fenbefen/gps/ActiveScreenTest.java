/*
 * Robolectric tests that import a small GPX file through the helpers in FilesScreenTest and
 * ImportTest, switch the GL renderer to the Active screen, and drive it with row drags, commands
 * and dialog clicks. Rendering advances through FilesScreenTest.frames, and background work is
 * awaited by short sleeps while the main looper idles. GPSService's track group is shared between
 * tests, so tests clear selections before relying on them. endApp stops the import workers and
 * restores the default time zone after each test.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.Folder;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.SwipeDirection;
import com.fenbefen.gps.ui.BaseDialog;
import com.fenbefen.gps.ui.Graph;
import com.fenbefen.gps.ui.TrackCell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 11: the Active screen, the export dialog and sharing, on items opened from a file. */
@RunWith(RobolectricTestRunner.class)
public class ActiveScreenTest {

	/**
	 * One track of three points, climbing 30 m and then falling 10 m, five minutes apart, plus one
	 * waypoint. The counts, climb and latitudes asserted below come from these values.
	 */
	static final String GPX = "<gpx><trk><name>Walk</name><trkseg>"
			+ "<trkpt lat=\"48.1\" lon=\"11.5\"><ele>500</ele><time>2015-01-01T10:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"48.11\" lon=\"11.5\"><ele>530</ele><time>2015-01-01T10:05:00Z</time></trkpt>"
			+ "<trkpt lat=\"48.12\" lon=\"11.5\"><ele>520</ele><time>2015-01-01T10:10:00Z</time></trkpt></trkseg></trk>"
			+ "<wpt lat=\"48.11\" lon=\"11.51\"><ele>510</ele><name>Lunch</name></wpt></gpx>";

	/** Opens walk.gpx from the Files screen and switches to the Active screen. */
	static AppHost openWalk(String gpx) throws Exception {
		File f = FilesScreenTest.put("walk.gpx", gpx, System.currentTimeMillis() + 5000);
		AppHost host = FilesScreenTest.openFilesScreen();
		ImportTest.items(host, ImportTest.open(host, f));
		host.activity.getGLView().getRenderer().getStateMachine().switchToView(2, SwipeDirection.RIGHT);
		// 600 ms of frames lets the screen switch settle before the test acts.
		FilesScreenTest.frames(host, 600);
		return host;
	}

	/**
	 * Finds the imported track by name in the shared group. It returns null when the track is
	 * absent, so callers fail on first use.
	 */
	static Track walk() {
		for (TreeNode item : GPSService.getTrackGroup().getChildren())
			if ("Walk".equals(((GpsItem) item).getName())) return (Track) item;
		return null;
	}

	static void tapRow(AppHost host, TreeNode item, float x) throws Exception {
		// x picks the spot in the row. The tests use 0.05 for the left end, 0.2 for the visibility
		// toggle and 0.9 for the properties dialog.
		Scene row = item.getRenderable(host.activity.getGLView().getRenderer().getActiveScreen());
		row.onDrag(row.getCurrent(), x);
		FilesScreenTest.frames(host, 100);
	}

	@After
	public void endApp() throws InterruptedException {
		ImportTest.endImportWorkers();
		TimeZone.setDefault(null);
	}

	/** The files this process holds open, one path a line, as Linux lists them. */
	static String openFiles() {
		StringBuilder paths = new StringBuilder();
		// listFiles returns null where /proc does not exist, so this helper needs Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			try { paths.append(Files.readSymbolicLink(fd.toPath())).append('\n'); } catch (IOException closedMeanwhile) { }
		return paths.toString();
	}

	@Test
	public void activeRowsExpandHideSelectAndOpenTheTrackProperties() throws Exception {
		AppHost host = openWalk(GPX);
		ScrollableListLayer active = host.activity.getGLView().getRenderer().getActiveScreen();
		Track walk = walk();
		Waypoint lunch = (Waypoint) walk.getChildren()[0];

		// The left end collapses the track's waypoints once they have faded out, and expands them again.
		tapRow(host, walk, 0.05f);
		FilesScreenTest.frames(host, 800);
		assertTrue(active.isSelected(walk));
		// The second tap is checked at once, after only tapRow's own 100 ms of frames.
		tapRow(host, walk, 0.05f);
		assertFalse(active.isSelected(walk));

		// Hiding clears the current waypoint, showing keeps it.
		MapController.getInstance().setCurrentWaypoint(lunch, false);
		tapRow(host, walk, 0.2f);
		assertFalse(walk.isVisible() || lunch.isVisible());
		assertNull(MapController.getInstance().getCurrentWaypoint());
		MapController.getInstance().setCurrentWaypoint(lunch, false);
		tapRow(host, walk, 0.2f);
		assertTrue(walk.isVisible() && lunch.isVisible());
		assertEquals(lunch, MapController.getInstance().getCurrentWaypoint());

		FilesScreenTest.command(host, Command.SELECT_ALL_ACTIVE);
		// The shared group may hold items from other tests; every one must now be selected.
		for (TreeNode item : GPSService.getTrackGroup().getChildren()) assertTrue(((GpsItem) item).isSelected());

		tapRow(host, walk, 0.9f);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TrackCell cell = (TrackCell) ((BaseDialog) dialog).getContentView();
		assertEquals("track: Walk", ((TextView) dialog.findViewById(R.id.name)).getText());
		// The length text fills in asynchronously. The loop polls up to 400 × 50 ms, about 20 s,
		// and idles the main looper so posted updates run.
		for (int i = 0; i < 400 && ((TextView) dialog.findViewById(R.id.length)).getText().toString().indexOf("points") < 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Three trkpt elements give three points.
		assertTrue(((TextView) dialog.findViewById(R.id.length)).getText().toString().endsWith("(3 points)"));
		// Climb counts the 30 m rise only, not the 10 m fall, in the chosen units.
		assertEquals("Altitude Delta: " + Math.round(Measurement.altitude.scaleToUnits(30)) + " " + Measurement.altitude.getActualUnits(),
				((TextView) dialog.findViewById(R.id.alt_delta)).getText().toString());
		// A touch on the graph's bottom strip centres the window there.
		Graph graph = (Graph) dialog.findViewById(R.id.graph);
		dialog.findViewById(R.id.zoom_in).performClick();
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN at the right edge, one pixel above the bottom, after zooming in once. The
		// window's end must land at 1, the right end of the whole track.
		graph.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, graph.getWidth(), graph.getHeight() - 1, 0));
		assertEquals(1, graph.getViewStart() + graph.getViewWidth(), 1e-6);
		// A tap on the graph's right end moves the map to the track's end.
		cell.onZoomChanged(1f);
		// 48.12 is the latitude of the third trkpt.
		assertEquals(48.12, MapController.getInstance().getViewport().getCenterLatitude(), 1e-6);
		// A track too short to show leaves the cell on the walk: its graph's left end is the walk's start.
		cell.setTrack(new Track(null, "Empty", 0));
		cell.onZoomChanged(0f);
		// 48.1 is the latitude of the first trkpt.
		assertEquals(48.1, MapController.getInstance().getViewport().getCenterLatitude(), 1e-6);
	}

	@Test
	public void closeTakesTheItemsOffAndListsTheirFileAgain() throws Exception {
		AppHost host = openWalk(GPX);
		// Clears other tests' selections, so CLOSE acts on the walk alone.
		for (TreeNode item : GPSService.getTrackGroup().getChildren()) ((GpsItem) item).setSelected(false);
		Track walk = walk();
		GpsFile file = walk.getSourceFile();
		walk.setSelected(true);
		FilesScreenTest.command(host, Command.CLOSE);
		// The row fades out, the import worker closes the file and the Files screen lists it again.
		for (int i = 0; i < 40 && GPSService.getTrackGroup().getItems(file) != null; i++) FilesScreenTest.frames(host, 100);
		// The poll above allows up to 40 × 100 ms of frames for the group to drop the file's
		// items. These extra frames and the looper run below let the Files list refresh before the
		// checks.
		FilesScreenTest.frames(host, 500);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(file, FilesScreenTest.listed("walk.gpx"));
		assertFalse(Arrays.asList(GPSService.getTrackGroup().getChildren()).contains(walk));
		// The imported-list file must no longer contain the closed file's path.
		assertFalse(new String(Files.readAllBytes(ImportThread.getImportedListFile().toPath())).contains(file.getPath()));
		// Opened from there, it is read again.
		ArrayList read = ImportTest.items(host, ImportTest.open(host, file.getFile()));
		assertEquals("Walk", ((Track) read.get(0)).getName());
		// A new Track instance shows that the file was parsed again rather than served from
		// memory.
		assertNotSame(walk, read.get(0));
	}

	@Test
	public void exportWritesEachFormatThatReadsBackTheSame() throws Exception {
		AppHost host = openWalk(GPX);
		// The Active list outlives a test: items other tests selected stay selected.
		for (TreeNode item : GPSService.getTrackGroup().getChildren()) ((GpsItem) item).setSelected(false);
		Track walk = walk();
		walk.setSelected(true);
		// A phone away from UTC: IGC times and its header date are UTC all the same.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Each format is exported and read back under the non-UTC default zone set above, which
		// endApp resets.
		String[] formats = { "gpx", "kml", "kmz", "igc" };
		for (int i = 0; i < formats.length; i++) {
			FilesScreenTest.command(host, Command.EXPORT);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the walk is selected, so the dialog counts one track.
			assertEquals("1 track will be exported", ((TextView) dialog.findViewById(R.id.num_tracks)).getText().toString());
			((Spinner) dialog.findViewById(R.id.format_selector)).setSelection(i);
			Spinner folders = (Spinner) dialog.findViewById(R.id.path_selector);
			// Picks the second folder entry; the output path is built from that selection.
			folders.setSelection(1);
			int toasts = ShadowToast.shownToastCount();
			dialog.findViewById(R.id.export_button).performClick();
			// The exported file is named after the track, with the format as its extension.
			File out = new File(((Folder) folders.getSelectedItem()).getPath(), "Walk." + formats[i]);
			// The export task's toast tells it has written the file.
			for (int t = 0; t < 400 && ShadowToast.shownToastCount() == toasts; t++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
			// Once the export toast has shown, the file must already be closed. /proc lists
			// resolved link targets, so the check uses the canonical path.
			assertFalse(formats[i], openFiles().contains(out.getCanonicalPath()));
			// Reads the file back with the parser the importer picks for that extension, into a
			// throwaway TrackGroup.
			ArrayList back = ImportThread.getParser(formats[i]).parse(new TrackGroup(), out.getPath());
			Track read = (Track) back.get(0);
			assertEquals(formats[i], 3, read.getLocationCount());
			for (int p = 0; p < 3; p++) {
				// A latitude tolerance of 1e-4 degrees allows for rounding in text formats, while
				// altitude must match within 1e-9.
				assertEquals(formats[i], walk.getLocation(p).getLatitude(), read.getLocation(p).getLatitude(), 1e-4);
				assertEquals(formats[i], walk.getLocation(p).getAltitude(), read.getLocation(p).getAltitude(), 1e-9);
			}
			// The last point's time must match exactly, even though the default zone is not UTC.
			assertEquals(formats[i], walk.getLocation(2).getTime(), read.getLocation(2).getTime());
		}
	}

	@Test
	public void shareSendsTheSelectedItemsFiles() throws Exception {
		AppHost host = openWalk(GPX);
		for (TreeNode item : GPSService.getTrackGroup().getChildren()) ((GpsItem) item).setSelected(false);
		Track walk = walk();
		walk.setSelected(true);
		FilesScreenTest.command(host, Command.SHARE);
		// Share starts a chooser that wraps the real intent, and the inner intent carries the
		// files.
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// A single item is sent as a file Uri of its source file in EXTRA_STREAM.
		assertEquals(Uri.fromFile(walk.getSourceFile().getFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Two items with their files go out together.
		for (TreeNode item : GPSService.getTrackGroup().getChildren())
			if (((GpsItem) item).getSourceFile() != null && ((GpsItem) item).getSourceFile().getFile().exists()) ((GpsItem) item).setSelected(true);
		// The selection now includes every item whose source file still exists, including items
		// left by other tests.
		FilesScreenTest.command(host, Command.SHARE);
		send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The check is only for more than one stream, because the exact count depends on what
		// other tests left in the group.
		assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 1);
	}
}
