/*
 * Lists offline maps, queues a download through DownloadManager, follows it through the shadow
 * manager's running and successful states, and checks that the downloaded map renders labels and
 * then shows as installed. list and row read the current list fragment as "title/status" strings.
 * idle advances the main looper so the download poller and broadcast receivers run. The second
 * test opens a group's own list and checks that MapsActivity queues nothing when a map is clicked.
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.tilecache.MapSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.util.LayerUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: offline maps listed from R.raw.maps, downloaded through DownloadManager and rendered with mapsforge. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	static ListView list(FragmentActivity activity) {
		// The list is looked up again each time, because opening a group puts a new list fragment
		// in main_fragment.
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).getListView();
	}

	static String row(ListView list, int position) {
		android.view.View row = list.getAdapter().getView(position, null, list);
		// Joins both texts with a slash, for example "Monaco/download"; a group row with empty
		// text2 gives "Europe/".
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + "/" + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	static void idle(int millis) {
		// Advances the main looper clock by millis and runs the messages due by then, such as the
		// download poller's.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Robolectric's DownloadManager takes only the standard public folders, as Android 10 does for
	 * apps that target it; this app targets API 19, where any public folder is taken.
	 */
	static void clickAsLegacyStorageApp(ListView list, int position) {
		// The click runs with SDK_INT at 28, and the finally block puts it back to 35 even if the
		// click throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			shadowOf(list).performItemClick(position);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void downloadsMapWithProgressThenRendersItsLabels() throws Exception {
		AppHost host = AppHost.start();
		MainActivity activity = host.activity;
		activity.findViewById(R.id.offline_maps).performClick();
		idle(300);
		ListView list = list(activity);
		// Row 0 is the Europe group with no status; row 1 is Monaco, not yet downloaded.
		assertEquals("Europe/", row(list, 0));
		assertEquals("Monaco/download", row(list, 1));

		clickAsLegacyStorageApp(list, 1);
		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, manager.getRequestCount());
		// Ids are probed upward from 0 to find the request; the count check above makes it the
		// only one.
		long id = 0;
		while (manager.getRequest(id) == null)
			id++;
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
		assertEquals("http://download.mapsforge.org/maps/v4/europe/monaco.map", request.getUri().toString());
		File file = new File(request.getDestination().getPath());
		assertTrue(file.getPath(), file.getPath().endsWith("com.fenbefen.gps/maps/monaco.map"));

		// The poller shows the running download in the list (Robolectric's cursor reports no byte counts).
		request.setStatus(DownloadManager.STATUS_RUNNING);
		idle(500);
		// With no byte counts, the running download reads 0%.
		assertEquals("Monaco/0%", row(list, 1));

		// The app's own world map stands for the downloaded file.
		file.getParentFile().mkdirs();
		Files.copy(new File(activity.getCacheDir(), "assets/world.map").toPath(), file.toPath());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast carries the request id, which the app's receiver matches to the
		// map it queued.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(500);
		assertEquals("Map monaco.map has been Downloaded",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.main_text)).getText().toString());
		// The current source is no longer online, so the app switched to the downloaded file.
		assertFalse(MapSource.getCurrent().isOnline());

		// Frames render offline tiles; their city names land in the label store.
		MapRenderer renderer = activity.getGLView().getRenderer();
		final HashMap<String, Boolean> names = new HashMap<String, Boolean>();
		MapTest.framesUntil(host, () -> {
			// Asks the label store for the items visible on every 512 px tile at zoom 2 covering
			// latitudes -85 to 85 and all longitudes.
			for (Object item : renderer.getOfflineMapLayer().getLabelStore().getVisibleItems(LayerUtil.getTiles(new BoundingBox(-85, -180, 85, 180), (byte) 2, 512)))
				if (item instanceof PointTextContainer)
					names.put(((PointTextContainer) item).text, true);
			return names.containsKey("Paris");
		});
		// Asserted again because framesUntil's result is ignored above; the message lists the
		// names that were found.
		assertTrue(names.keySet().toString(), names.containsKey("Paris"));

		// Once the download leaves the running list, the map shows as installed.
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
		idle(500);
		// Reads the download state into the list again before the row is checked.
		activity.updateDownloads();
		assertEquals("Monaco/installed", row(list, 1));
	}

	@Test
	public void groupsOpenTheirOwnListAndMapsActivityOnlyLists() {
		AppHost host = AppHost.start();
		host.activity.showMapList();
		AppHost.idle();
		// Row 0 is the Europe group; clicking it opens a list of its four maps, Andorra first.
		clickAsLegacyStorageApp(list(host.activity), 0);
		AppHost.idle();
		ListView europe = list(host.activity);
		assertEquals(4, europe.getAdapter().getCount());
		assertEquals("Andorra/download", row(europe, 0));

		FragmentActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		ListView list = list(maps);
		assertEquals("Monaco/download", row(list, 1));
		shadowOf(list).performItemClick(1);
		// No request is queued, since MapsActivity only lists.
		assertEquals(0, shadowOf((DownloadManager) maps.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}
}
