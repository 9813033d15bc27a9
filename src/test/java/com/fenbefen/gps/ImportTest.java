/*
 * Writes GPX, KML, IGC and KMZ files, opens them from their rows on the Files screen, and waits
 * for the import worker to turn them into tracks and waypoints on the active list. The checks
 * cover names, coordinates, altitudes, times and a photo packed in the KMZ. They also check that a
 * malformed file is refused while the next file still imports. endImportWorkers runs after each
 * test: it interrupts and joins every worker and forgets the imported-list file, so the next
 * test's app starts without leftover imports.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: track files opened from the Files screen become tracks and waypoints on the Active list and the map. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/**
	 * gx:coord lists longitude, latitude and altitude, so the second point has latitude 48.86; its
	 * time is the second <when>, 60 s after the first.
	 */
	static final String KML = "<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><Folder>"
			+ "<gx:Track id=\"Ride\"><when>2015-01-01T10:00:00Z</when><when>2015-01-01T10:01:00Z</when>"
			+ "<gx:coord>2.35 48.85 35.0</gx:coord><gx:coord>2.36 48.86 40.0</gx:coord></gx:Track></Folder></Document></kml>";
	/**
	 * The photo href points inside the KMZ archive that kmz() builds.
	 */
	static final String PHOTO_KML = "<kml><Document><Folder><PhotoOverlay><name>Tower</name><Icon><href>files/photo.jpg</href></Icon>"
			+ "<Point><coordinates>2.2945,48.8584,0</coordinates></Point></PhotoOverlay></Folder></Document></kml>";
	/**
	 * In the B records, 4730750N is 47 degrees 30.750 minutes, or 47.5125, and 00815000W is 8
	 * degrees 15.000 minutes west, or -8.25; the fields that follow "A" carry the altitude 510.
	 */
	static final String IGC = "HFDTEDATE:010115,01\r\nB1000004730750N00815000WA0050000500\r\nB1001004731000N00815000WA0051000510\r\n\r\n";

	/** Waits for the import worker to add the file's items. */
	static ArrayList items(AppHost host, GpsFile file) throws Exception {
		// Polls at most 400 times at 50 ms, about 20 s, and returns null if no items ever appear.
		for (int i = 0; i < 400 && GPSService.getTrackGroup().getItems(file) == null; i++) Thread.sleep(50);
		host.frame();
		return GPSService.getTrackGroup().getItems(file);
	}

	static File kmz(String name, String kml, byte[] photo) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// The archive holds doc.kml first and then files/photo.jpg, matching the href in
		// PHOTO_KML.
		zip.putNextEntry(new ZipEntry("doc.kml"));
		zip.write(kml.getBytes());
		zip.putNextEntry(new ZipEntry("files/photo.jpg"));
		zip.write(photo);
		zip.close();
		return f;
	}

	/** Taps the file's row on its import end. */
	static GpsFile open(AppHost host, File f) {
		GpsFile row = FilesScreenTest.listed(f.getName());
		// A drag at 0.1 is the row's import end, as opposed to 0.9 for delete.
		FilesScreenTest.tapRow(host, row, 0.1f);
		return row;
	}

	/**
	 * Ends the import workers and forgets the imported-list file, as the end of the app's process would. Left to run,
	 * an earlier test's worker shares the queue and the file being read with the next app's (one worker nulls the
	 * other's current file and ends it), and the next app re-imports the files listed under the earlier app's folder.
	 */
	static void endImportWorkers() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ImportThread")) { t.interrupt(); t.join(); }
		ReflectionHelpers.setStaticField(ImportThread.class, "importedListFile", null);
	}

	@After
	public void endApp() throws InterruptedException {
		endImportWorkers();
	}

	@Test
	public void filesOpenedFromTheFilesScreenShowOnTheActiveListAndMap() throws Exception {
		File gpx = FilesScreenTest.put("walk.gpx", "<gpx><trk><name>Walk</name><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"><ele>520</ele>"
				+ "<time>2015-01-01T10:00:00Z</time></trkpt><trkpt lat=\"48.2\" lon=\"11.6\"/></trkseg></trk>"
				+ "<wpt lat=\"48.15\" lon=\"11.55\"><name>Lunch</name></wpt></gpx>", System.currentTimeMillis() + 4000);
		File kml = FilesScreenTest.put("ride.kml", KML, System.currentTimeMillis() + 3000);
		File igc = FilesScreenTest.put("flight.IGC", IGC, System.currentTimeMillis() + 2000);
		File kmz = kmz("tower.kmz", PHOTO_KML, new byte[] { 1, 2, 3 });
		// kmz() does not set a time, so one is set here; it is the oldest of the four files.
		kmz.setLastModified(System.currentTimeMillis() + 1000);
		AppHost host = FilesScreenTest.openFilesScreen();

		GpsFile gpxFile = open(host, gpx);
		Track walk = (Track) items(host, gpxFile).get(0);
		assertEquals("Walk", walk.getName());
		assertEquals(2, walk.getLocationCount());
		assertEquals(520, walk.getLocation(0).getAltitude(), 0);
		assertEquals("Lunch", walk.getChildren()[0] instanceof Waypoint ? ((Waypoint) walk.getChildren()[0]).getName() : null);
		// The track's timestamp is its first point's time in epoch milliseconds.
		assertEquals(1420106400000L, walk.getTimestamp());

		GpsFile kmlFile = open(host, kml);
		Track ride = (Track) items(host, kmlFile).get(0);
		assertEquals("Ride", ride.getName());
		assertEquals(48.86, ride.getLocation(1).getLatitude(), 1e-9);
		// 60000 ms after the first point, from the second <when>.
		assertEquals(1420106460000L, ride.getLocation(1).getTime());

		GpsFile igcFile = open(host, igc);
		Track flight = (Track) items(host, igcFile).get(0);
		assertEquals("flight", flight.getName());
		assertEquals(47.5125, flight.getLocation(0).getLatitude(), 1e-9);
		assertEquals(-8.25, flight.getLocation(0).getLongitude(), 1e-9);
		assertEquals(510, flight.getLocation(1).getAltitude(), 0);
		// The record's time, one minute past the first record's, combined with the header's day,
		// gives the same instant as the KML's second point.
		assertEquals(1420106460000L, flight.getLocation(1).getTime());

		// A single frame, since ms = 0.
		FilesScreenTest.frames(host, 0);
		GpsFile kmzFile = open(host, kmz);
		Waypoint tower = (Waypoint) items(host, kmzFile).get(0);
		assertEquals("Tower", tower.getName());
		InputStream photo = tower.getPhotoSource().openStream();
		// The three photo bytes 1, 2 and 3 add up to 6, so minus 3 the result is 3; an empty
		// stream gives -1.
		assertEquals(3, photo.available() > 0 ? photo.read() + photo.read() + photo.read() - 3 : -1);

		// Idling for 1 s runs the delayed posts that move the imported files off the Files list.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// All four are on the Active list, no longer among the files, and so on the map's overlays.
		for (Object item : new Object[] { walk, ride, flight, tower })
			assertTrue(Arrays.asList(GPSService.getTrackGroup().getChildren()).contains(item));
		// The empty string means none of this test's storage files is still listed.
		assertEquals("", FilesScreenTest.names(GPSService.getFileRegistry().getChildren()));
	}

	@Test
	public void aMalformedFileIsRefusedAndTheNextFileStillImports() throws Exception {
		// The XML is cut off, so parsing it fails.
		File bad = FilesScreenTest.put("bad.gpx", "<gpx><trk><name>Broken", System.currentTimeMillis() + 2000);
		File good = FilesScreenTest.put("good.gpx", "<gpx><wpt lat=\"1.5\" lon=\"2.5\"><name>Well</name></wpt></gpx>", System.currentTimeMillis() + 1000);
		AppHost host = FilesScreenTest.openFilesScreen();
		GpsFile badFile = open(host, bad);
		GpsFile goodFile = open(host, good);
		assertEquals("Well", ((GpsItem) items(host, goodFile).get(0)).getName());
		// The refused file gets no items, while the good file still imported after it.
		assertNull(GPSService.getTrackGroup().getItems(badFile));
		FilesScreenTest.frames(host, 0);
		// The worker may toast the refusal before the tap's tip, so any shown toast may be it.
		boolean refused = false;
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			String text = ((TextView) toast.getView().findViewById(R.id.main_text)).getText().toString();
			// The refusal must name the bad file, so a toast about another file does not count.
			refused |= text.startsWith("Failed to read the file:\n") && text.contains("bad.gpx");
		}
		assertTrue(refused);
	}
}
