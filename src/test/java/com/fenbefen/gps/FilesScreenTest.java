/*
 * Puts track files on external storage and opens the Files screen, which lists them. Through the
 * bottom commands it checks sorting by date, path and name, select all and deselect all, and row
 * taps. It also checks deleting through the confirm dialog, including its "never ask" option. The
 * static helpers write files, run timed frames, tap commands and rows, and filter the list.
 * ImportTest reuses them. Settings and the imported list outlive a test, so the helpers filter and
 * reset what earlier tests leave behind.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.CommandNode;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.SortType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.SwipeDirection;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the Files screen lists the track files found on storage, sorts, selects and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest {

	/**
	 * A minimal GPX with one track of one point; enough for the file to count as a track file.
	 */
	static final String GPX = "<gpx><trk><name>Walk</name><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"/></trkseg></trk></gpx>";

	/**
	 * The modified time is set after writing, because the ByDate sort orders the list by it.
	 */
	static File put(String path, String text, long modified) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		f.setLastModified(modified);
		return f;
	}

	/** Runs GL frames for about ms of real time, as animations run on the clock. */
	static void frames(AppHost host, int ms) throws InterruptedException {
		// Each step sleeps 50 ms, so ms = 600 draws 12 frames plus a final one, and ms = 0 draws
		// just the final frame.
		for (int t = 0; t < ms; t += 50) {
			host.frame();
			Thread.sleep(50);
		}
		host.frame();
	}

	/** Taps a bottom command as its button does: the button's scene gets the drag. */
	static void command(AppHost host, Command command) {
		// The renderer's menuItems array is read by reflection and indexed by the command's
		// ordinal.
		CommandNode node = ((CommandNode[]) ReflectionHelpers.getField(host.activity.getGLView().getRenderer(), "menuItems"))[command.ordinal()];
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		node.collectItems(scenes);
		// Only the first collected scene is dragged, at 0.5 of its current position.
		scenes.get(0).onDrag(scenes.get(0).getCurrent(), 0.5f);
		host.frame();
	}

	/** The listed files this test put, leaving out the sample KMZs and earlier tests' files (the settings and imported list outlive a test). */
	static String names(TreeNode[] files) throws Exception {
		// The result is space-separated and trimmed, so it is the empty string when no file
		// qualifies; paths are compared against the canonical storage path.
		String s = "";
		for (TreeNode f : files)
			if (((GpsFile) f).getPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath()) && !((GpsFile) f).getPath().endsWith(".kmz"))
				s += ((GpsFile) f).getFile().getName() + " ";
		return s.trim();
	}

	static AppHost openFilesScreen() throws InterruptedException {
		AppHost host = AppHost.start();
		// The import workers of earlier tests' apps share the queue with this app's: an interrupt ends them.
		Object worker = ReflectionHelpers.getStaticField(ImportThread.class, "worker");
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ImportThread") && t != worker) t.interrupt();
		host.frame();
		// View index 3 is the Files screen, as the test asserts after opening it.
		host.activity.getGLView().getRenderer().getStateMachine().switchToView(3, SwipeDirection.LEFT);
		// 600 ms of frames lets the swipe animation finish before rows are tapped.
		frames(host, 600);
		return host;
	}

	static void tapRow(AppHost host, TreeNode file, float x) {
		Scene row = file.getRenderable(host.activity.getGLView().getRenderer().getFilesScreen());
		row.onDrag(row.getCurrent(), x);
	}

	static GpsFile listed(String name) {
		for (TreeNode f : GPSService.getFileRegistry().getChildren())
			if (((GpsFile) f).getFile().getName().equals(name)) return (GpsFile) f;
		// Null when no listed file has that name.
		return null;
	}

	@Test
	public void storageFilesAreListedSortedSelectedAndDeleted() throws Exception {
		long now = System.currentTimeMillis();
		File walk = put("b/walk.gpx", GPX, now + 4000);
		File route = put("a/Route.KML", "<kml/>", now + 2000);
		File flight = put("c/flight.igc", "HFDTE010115\r\n", now + 3000);
		// notes.txt is not a track file, so it is expected to stay off the list.
		put("a/notes.txt", "x", now);
		AppHost host = openFilesScreen();
		assertEquals(3, host.activity.getGLView().getRenderer().getStateMachine().getCurrentIndex());
		while (GPSService.getFileRegistry().getSortType() != SortType.ByDate) GPSService.getFileRegistry().cycleSortType();

		// Found by the scan at start, newest first; the sort command cycles to path, then name.
		assertEquals("walk.gpx flight.igc Route.KML", names(GPSService.getFileRegistry().getChildren()));
		command(host, Command.SORT);
		// By path: a/Route.KML, b/walk.gpx, c/flight.igc.
		assertEquals("Route.KML walk.gpx flight.igc", names(GPSService.getFileRegistry().getChildren()));
		assertEquals("Now sorting by Path", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text)).getText());
		command(host, Command.SORT);
		// By name, uppercase "R" sorts before "f" and "w", as in a plain String comparison.
		assertEquals("Route.KML flight.igc walk.gpx", names(GPSService.getFileRegistry().getChildren()));

		// Select all, then the same command deselects all; a row's middle selects that row.
		command(host, Command.SELECT_ALL_FILES);
		for (TreeNode f : GPSService.getFileRegistry().getChildren()) assertTrue(((GpsFile) f).isSelected());
		command(host, Command.SELECT_ALL_FILES);
		for (TreeNode f : GPSService.getFileRegistry().getChildren()) assertFalse(((GpsFile) f).isSelected());
		// A drag at 0.5 is the middle of a row, which selects that row only.
		tapRow(host, listed("walk.gpx"), 0.5f);
		tapRow(host, listed("Route.KML"), 0.5f);

		command(host, Command.DELETE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The question counts the two rows selected above.
		assertEquals("Are you sure\nyou want to delete\n2 selected files?", ((TextView) dialog.findViewById(R.id.question)).getText().toString());
		dialog.findViewById(R.id.cancel_button).performClick();
		assertFalse(dialog.isShowing());
		// Cancel closes the dialog and deletes nothing.
		assertTrue(walk.exists() && route.exists());

		command(host, Command.DELETE);
		dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.never_ask)).setChecked(true);
		dialog.findViewById(R.id.delete_button).performClick();
		assertFalse(walk.exists() || route.exists());
		assertTrue(flight.exists());
		// Frames play the removal of the rows, then idling for 1 s runs the delayed posts that
		// update the list.
		frames(host, 1300);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("flight.igc", names(GPSService.getFileRegistry().getChildren()));

		// "Never ask": a row's delete end now deletes at once, with no dialog.
		ShadowDialog.reset();
		// 0.9 is the row's delete end; with "never ask" checked, it deletes without a dialog.
		tapRow(host, listed("flight.igc"), 0.9f);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(flight.exists());
	}
}
