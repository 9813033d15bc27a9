/*
 * Turns a command button's onDrag into an action and reports how the button should look. Each
 * CommandNode's Command is first translated through a lazily built ordinal table into a case
 * number. onDrag switches on that number to run the action. getState switches on the same number
 * to pick an ItemState, CompassMode, GpsState, RecordState or SelectionMode, or null for buttons
 * with a single look. Each onDrag also plays a short depth animation whose listener bends the
 * current TexturedQuad. The select-all actions read and write selection flags in the track group
 * and file registry trees, and dialogs open through Runnable tasks posted to the activity's UI
 * thread.
 */
package com.fenbefen.gps.gl;

import android.content.Intent;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.CommandNode;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Selectable;
import com.fenbefen.gps.cache.SortType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.GLView;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.common.TileLoader;
import com.fenbefen.gps.dashboard.DashboardManager;
import com.fenbefen.gps.fidget.BearingFidget;
import com.fenbefen.gps.fidget.FileFidget;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;
import com.fenbefen.gps.gl.animation.Interpolator;
import com.fenbefen.gps.gl.animation.LinearInterpolator;
import com.fenbefen.gps.tilecache.MapSource;

import java.io.File;
import java.util.ArrayList;

public final class MapCommandController extends Scene {
	/**
	 * Lazily built table from Command ordinal to the case number used by onDrag and getState;
	 * slots for unlisted constants stay 0 and so match no case.
	 */
	private static int[] commandOrdinals;
	/**
	 * Same kind of lazy table for SortType, read only by sortLabel.
	 */
	private static int[] modeOrdinals;

	final CommandNode command;
	/**
	 * Animates this scene's Depth property on each onDrag; its listener turns each animated value
	 * into map curvature.
	 */
	final Animator depthGesture;

	public static final StateFactory factory = new MapCommandFactory();
	/**
	 * Maps animation progress 0, 0.5 and 1 to 0, 1 and 0, so the effect peaks halfway through and
	 * is back to zero at the end.
	 */
	static final Interpolator colorGradient = new LinearInterpolator(new double[] { 0.0, 0.5, 1.0 },
			new double[] { 0.0, 1.0, 0.0 });
	/**
	 * Scale from animation value to curvature: at the peak value 1.0 the quad gets -0.02, at the
	 * start and end it gets 0.
	 */
	float curvatureFactor = -0.02f;
	final AnimatorListener listener = new AnimatorListener() {

		@Override
		public void onAnimationUpdate(final Animator animation) {
			// The current child may not be a map quad yet, in which case that animation frame
			// changes nothing.
			final TexturedQuad mapView = getMapView();
			if (mapView != null) {
				mapView.setCurvature((float) (animation.getValue() * curvatureFactor));
				mapView.resetBounds();
			}
		}
	};

	@Override
	public final TreeNode getCommand() {
		return command;
	}

	/**
	 * Every path returns true, including commands whose table slot is 0 and so hit no case; the
	 * animation and the analytics event come before the switch, so they happen even when the
	 * action does nothing.
	 */
	@Override
	public final boolean onDrag(final GlPrimitive component, final float deltaRatio) {
		final AnimationTask ani = new AnimationTask(150, depthGesture,
				colorGradient);
		component.getAnimationScheduler().start(ani);
		// Either screen may be null; only the cases that reach fidgets on them check it.
		final ScrollableListLayer over = FidgetApplication.getActiveScreen();
		final ScrollableListLayer map = FidgetApplication.getFilesScreen();
		FlurryAgent.logEvent("cmd tapped: " + command.getCommand());

		switch (MapCommandController.commandOrdinalMap()[command.getCommand().ordinal()]) {
		case 6:
			final MainActivity activity = FidgetApplication.getCurrentActivity();
			if (activity != null) {
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				GpsItem lastItem = null;
				// Only selected items at the first level under the track group whose source file
				// exists and is readable are shared; lastItem keeps the last one so a single share
				// can be titled Track or Waypoint.
				for (final Selectable item : MapCommandController.collectMatchingDepth(true, 1)) {
					if (item instanceof GpsItem) {
						final GpsFile sourceFile = ((GpsItem) item).getSourceFile();
						if (sourceFile != null) {
							final File path = sourceFile.getFile();
							if (path.exists() && path.canRead()) {
								lastItem = (GpsItem) item;
								uris.add(Uri.fromFile(path));
							}
						}
					}
				}
				// One file goes out as ACTION_SEND with a single stream, several as
				// ACTION_SEND_MULTIPLE with the list; with no readable files nothing is started.
				if (uris.size() == 1) {
					final Intent emailIntent = new Intent();
					emailIntent.setAction(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					emailIntent.setType("*/*");
					activity.startActivity(Intent.createChooser(emailIntent, "Share "
							+ (lastItem instanceof Track ? "Track" : "Waypoint") + " to..."));
				} else if (uris.size() > 1) {
					// multiple
					final Intent emailIntent = new Intent();
					emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					emailIntent.setType("*/*");
					activity.startActivity(Intent.createChooser(emailIntent, "Share Navigation Files to..."));
				}
			}
			break;
		case 5:
			final MainActivity parent = FidgetApplication.getCurrentActivity();
			if (parent != null) {
				parent.runOnUiThread(new ShowInfoDialogTask(this, parent));
			}
			break;
		// When following GPS with rotation on, this goes north-up and recenters; with rotation off
		// it turns rotation on. When not following, it starts following north-up if a location
		// exists, and otherwise only toggles rotation.
		case 14:
			final MapController map2d = MapController.getInstance();
			if (map2d.isFollowGps()) {
				if (map2d.isRotateEnabled()) {
					map2d.setBearing(0.0f, true);
					map2d.setRotateEnabled(false);
					final Location loc = GPSService.getLastLocation();
					if (loc != null) {
						map2d.moveTo(loc);
					}
				} else {
					map2d.setRotateEnabled(true);
				}
			} else {
				final Location location = GPSService.getLastLocation();
				if (location != null) {
					map2d.moveTo(location);
					map2d.setFollowGps(true);
					map2d.setBearing(0.0f, true);
				} else {
					// no location yet; act as a plain rotation toggle
					if (map2d.isRotateEnabled()) {
						map2d.setBearing(0.0f, true);
						map2d.setRotateEnabled(false);
					} else {
						map2d.setRotateEnabled(true);
					}
				}
			}
			break;
		// Zooms in by half a level around the current viewport center, for example from level 12
		// to 12.5.
		case 16:
			final MapController zoomInMap = MapController.getInstance();
			final BoundingBox zoomInViewport = zoomInMap.getViewport();
			final double zoomInLevel = zoomInViewport.getZoomLevel();
			zoomInMap.moveTo(new GeoPoint(zoomInViewport.getCenterLatitude(), zoomInViewport.getCenterLongitude()), zoomInLevel + 0.5);
			break;
		// Same as zoom in, but half a level out.
		case 17:
			final MapController zoomOutMap = MapController.getInstance();
			final BoundingBox zoomOutViewport = zoomOutMap.getViewport();
			final double zoomOutLevel = zoomOutViewport.getZoomLevel();
			zoomOutMap.moveTo(new GeoPoint(zoomOutViewport.getCenterLatitude(), zoomOutViewport.getCenterLongitude()), zoomOutLevel - 0.5);
			break;
		case 13:
			// less
			final MainActivity lessActivity = FidgetApplication.getCurrentActivity();
			if (lessActivity != null) {
				final DashboardManager lessDashboard = lessActivity.getGLView().getRenderer().getDashboardManager();
				lessDashboard.setZoom(lessDashboard.getZoom() - 1);
				// Both MORE and LESS are dispatched whichever of the two was pressed, after the
				// dashboard zoom has changed; getState greys each against the min and max zoom.
				FidgetApplication.dispatchEvent(Command.MORE);
				FidgetApplication.dispatchEvent(Command.LESS);
			}
			break;
		case 12:
			// more
			final MainActivity moreActivity = FidgetApplication.getCurrentActivity();
			if (moreActivity != null) {
				final DashboardManager moreDashboard = moreActivity.getGLView().getRenderer().getDashboardManager();
				moreDashboard.setZoom(moreDashboard.getZoom() + 1);
				FidgetApplication.dispatchEvent(Command.MORE);
				FidgetApplication.dispatchEvent(Command.LESS);
			}
			break;
		case 7:
			//hide markers
			if (over != null) {
				// Dismisses the fidget on the active screen for each selected item at the first
				// level under the track group; every renderable is cast to BearingFidget.
				final ArrayList<Selectable> collection = MapCommandController.collectMatchingDepth(true, 1);
				for (int i = 0; i < collection.size(); ++i) {
					((BearingFidget) collection.get(i).getRenderable(over)).dismiss();
				}
			}
			break;
		case 10:
			// all waypoints
			if (map != null) {
				// If every file entry is already selected, hide is true: the selected entries are
				// collected and toggled, then all are cleared. Otherwise the unselected ones are
				// toggled and all become selected.
				final boolean hide = getWaypointSelection() == SelectionMode.DeselectAll;
				final ArrayList<Selectable> collection = MapCommandController.collectMatching(hide);
				int displacement = 0;
				// Each toggled fidget gets a displacement 40 larger than the one before, so the
				// first three get 0, 40 and 80.
				final int offset = 40;
				for (int k = 0; k < collection.size(); ++k) {
					final FileFidget fidget = (FileFidget) collection.get(k).getRenderable(map);
					fidget.toggleHidden(displacement);
					displacement += offset;
				}
				Log.d("ALL", "Selecting " + hide + "");
				// Selection is written to the whole tree only after the toggles, so
				// collectMatching above still saw the old flags.
				MapCommandController.setSelectedRecursive(
						GPSService.getFileRegistry(), !hide);
				final TileLoader settings = FidgetApplication.getTileLoader();
				if (settings != null) {
					settings.getTertiaryLayer().isEnabled();
				}
			}
			break;
		case 8:
			// all active
			if (over != null) {
				final boolean hide = getTrackSelection() == SelectionMode.DeselectAll;
				// Same pattern as the files case, but on the track group with depth 2, so nodes
				// two levels below the group are also checked.
				final ArrayList<Selectable> collection = MapCommandController.collectMatchingDepth(hide,
						2);

				int displacement = 0;
				final int offset = 40;
				for (int m = 0; m < collection.size(); ++m) {
					final BearingFidget fidget = (BearingFidget) collection.get(m).getRenderable(over);
					fidget.toggleHidden(displacement);
					displacement += offset;
				}
				MapCommandController.setSelectedRecursive(
						GPSService.getTrackGroup(), !hide);
				final TileLoader settings = FidgetApplication.getTileLoader();
				if (settings != null) {
					settings.getSecondaryLayer().isEnabled();
				}
			}
			break;
		case 9:
			// delete
			final MainActivity deleteParent = FidgetApplication.getCurrentActivity();
			if (deleteParent != null) {
				deleteParent.runOnUiThread(new ShowMenuTask(this, deleteParent));
			}
			break;
		case 2:
			// record
			RecordState recording = RecordState.Recording;
			final GPSService service = GPSService.getInstance();
			if (service != null) {
				if (GPSService.isRecording()) {
					service.stopRecording(service.getResources());
				} else {
					service.startRecording();
					recording = RecordState.Pause;
				}
			} else {
				// service not running yet
				GPSService.prepareRecording();
				// With no service instance yet, recording is flagged first and the service is then
				// started; a null from startService means no matching service was found, and that
				// is only logged.
				GPSService.prepareService();
				final MainActivity recordActivity = FidgetApplication.getCurrentActivity();
				if (recordActivity != null) {
					final Intent serviceIntent = new Intent(recordActivity, GPSService.class);
					if (recordActivity.startService(serviceIntent) == null) {
						Log.d("err", "can't create service");
					}
				}
			}
			setState(recording);
			break;

		case 3: {
			final MainActivity optionsParent = FidgetApplication.getCurrentActivity();
			if (optionsParent != null) {
				optionsParent.runOnUiThread(new ShowOptionsDialogTask(this, optionsParent));
			}
		}
			break;
		case 4:
			// gps toggle
			final TileLoader settings = FidgetApplication.getTileLoader();
			if (settings != null) {
				// Reads the cached state field, not a fresh getState: a button last shown as
				// GPSOff rebinds the service, and any GPSOn level unbinds and stops it.
				if (state == GpsState.GPSOff) {
					settings.getActivity().rebindService();
				} else {
					settings.getActivity().unbindAndStop();
				}
				settings.getPrimaryLayer().isEnabled();
			}
			break;
		case 19:
			final GPSService mockOffService = GPSService.getInstance();
			if (mockOffService != null) {
				mockOffService.disableMock();
			}
			break;
		case 18:
			final GPSService mockOnService = GPSService.getInstance();
			if (mockOnService != null) {
				mockOnService.enableMock();
			}
			break;
		case 1:
			MapCommandController.refreshMainActivity();
			break;
		case 15: {
			MapSource.selectNext();
			MapRenderer view = FidgetApplication.getActiveMapView();
			if (view != null) {
				view.setMapMode(RenderQuality.GENERIC, true);
			}
		}
			break;
		case 11: {
			// cycleSortType advances the registry's order and returns the new one; the current
			// quad is notified and a toast names the order via sortLabel.
			SortType sortType = GPSService.getFileRegistry().cycleSortType();
			MainActivity sortActivity = FidgetApplication.getCurrentActivity();
			TexturedQuad layer = (TexturedQuad) super.getCurrent();
			if (layer != null) {
				layer.notifyOwner();
			}
			ToastUtil.showToast(sortActivity, "Now sorting by " + sortLabel(sortType));
			break;
		}
		}
		return true;
	}

	/**
	 * Sets the display state and notifies the current quad when the state changed.
	 */
	@Override
	public final void setState(final DisplayState newState) {
		// Compared before super.setState, since afterwards state already equals newState and the
		// notification would never fire.
		final boolean needs_update = !newState.equals(state);
		super.setState(newState);
		if (needs_update) {
			final TexturedQuad current = (TexturedQuad) super.getCurrent();
			if (current != null) {
				current.notifyOwner();
			}
		}
	}

	public final TexturedQuad getMapView() {
		return (TexturedQuad) super.getCurrent();
	}

	/**
	 * Derived from live data on each call; commands with one look, and any unmapped command, give
	 * null.
	 */
	@Override
	public final DisplayState getState() {
		DisplayState mode = null;
		switch (MapCommandController.commandOrdinalMap()[command.getCommand().ordinal()]) {
		case 8:
			mode = getTrackSelection();
			break;
		case 12:
			// more
			final GLView moreView = host.getRoot().getActivity().getGLView();
			if (moreView == null) {
				mode = ItemState.Active;
			} else {
				final DashboardManager dash = moreView.getRenderer().getDashboardManager();
				if (dash == null) {
					mode = ItemState.Active;
				} else {
					// MORE stays active while the dashboard zoom is below its maximum and greys
					// out at it; a missing view or dashboard keeps it active.
					mode = (dash.getZoom() < dash.getMaxZoom()) ? ItemState.Active : ItemState.Greyed;
				}
			}
			break;
		case 13:
			// less
			final GLView view = host.getRoot().getActivity().getGLView();
			if (view == null) {
				mode = ItemState.Active;
			} else {
				final DashboardManager dash = view.getRenderer().getDashboardManager();
				if (dash == null) {
					mode = ItemState.Active;
				} else {
					// LESS works the same way against the minimum zoom.
					mode = (dash.getZoom() > dash.getMinZoom()) ? ItemState.Active
							: ItemState.Greyed;
				}
			}
			break;
		case 10:
			mode = getWaypointSelection();
			break;
		case 14: {
			final MapController map2d = MapController.getInstance();
			if (map2d.isRotateEnabled()) {
				mode = CompassMode.FollowCompass;
			} else {
				// Exact float comparison: only a bearing of precisely 0 counts as North, and any
				// other fixed bearing is Free.
				if (map2d.getBearing() == 0.0f) {
					mode = CompassMode.North;
				} else {
					mode = CompassMode.Free;
				}
			}
		}
			break;
		case 2: {
			// Shows the opposite of what is happening: Pause while recording, Recording otherwise.
			mode = GPSService.isRecording() ? RecordState.Pause : RecordState.Recording;
			break;
		}
		case 4:
			if (host.getRoot().getActivity().isBound()) {
				final GPSService gps = GPSService.getInstance();
				if (gps == null) {
					// Bound but with no service instance yet counts as on with no fix level.
					mode = GpsState.GPSOn;
				} else {
					final int accuracy = gps.getSatellitesInFix();
					// Satellites in fix pick the level: up to 2 gives GPSOn, 3 gives GPSOn1, 4 to
					// 5 GPSOn2, 6 to 7 GPSOn3, 8 or more GPSOn4; for example, 6 passes neither of
					// the first two bounds and lands on GPSOn3.
					if (accuracy > 2) {
						mode = accuracy <= 3 ? GpsState.GPSOn1
								: (accuracy <= 5 ? GpsState.GPSOn2 : (accuracy <= 7 ? GpsState.GPSOn3 : GpsState.GPSOn4));
					} else {
						mode = GpsState.GPSOn;
					}
				}
			} else {
				mode = GpsState.GPSOff;
			}
			break;
		case 3:
		case 5:
		case 6:
		case 9:
		case 17:
		case 16:
		case 7:
		default:
			mode = null;
			break;
		}
		return mode;
	}

	/**
	 * DeselectAll means every Selectable in the file registry is selected, so the next press
	 * clears them; an empty registry also gives DeselectAll.
	 */
	private SelectionMode getWaypointSelection() {
		return allMatch(GPSService.getFileRegistry(), true) ? SelectionMode.DeselectAll
				: SelectionMode.SelectAll;
	}

	@Override
	public final void pick(final GlPrimitive component) {
	}

	@Override
	public final void setBounds(final RectF bounds) {
	}

	/**
	 * Sets the selection on every Selectable in the whole subtree, with no depth limit.
	 */
	private static void setSelectedRecursive(final TreeNode node, final boolean selected) {
		// Non-Selectable nodes are left as they are, but their children are still visited.
		if (node instanceof Selectable) {
			((Selectable) node).setSelected(selected);
		}
		TreeNode[] children;
		for (int length = (children = node.getChildren()).length, i = 0; i < length; ++i) {
			setSelectedRecursive(children[i], selected);
		}
	}

	/**
	 * Walks depth levels below the root, and the root itself counts. A node is added if its
	 * selection equals selected, or, while depth > 0, if an ancestor was added. For example, with
	 * depth 2 and a matching root, its children are pulled in, but grandchildren only match by
	 * their own selection. rec.contains keeps entries unique.
	 */
	private static ArrayList<Selectable> collectRecursive(final TreeNode node,
			final ArrayList<Selectable> rec, final boolean selected, final int depth, boolean super_match) {
		if (node instanceof Selectable) {
			final Selectable selectable = (Selectable) node;
			// a node matches by its own selection, or because an ancestor already matched
			if ((selectable.isSelected() == selected || (depth > 0 && super_match)) && !rec.contains(selectable)) {
				rec.add(selectable);
				// Only this call's copy changes, so a match passes down to this node's children
				// and not to its siblings.
				super_match = true;
			}
		}
		// At depth 0 the node itself is still checked, but its children are not visited.
		if (depth > 0) {
			TreeNode[] children;
			for (int length = (children = node.getChildren()).length, i = 0; i < length; ++i) {
				MapCommandController.collectRecursive(children[i], rec, selected, depth - 1, super_match);
			}
		}
		return rec;
	}

	/**
	 * Starts at the track group with no ancestor match; depth 1 checks the group node and its
	 * direct children.
	 */
	public static ArrayList<Selectable> collectMatchingDepth(final boolean selected, final int depth) {
		final ArrayList<Selectable> rec = new ArrayList<Selectable>();
		return MapCommandController.collectRecursive(GPSService.getTrackGroup(), rec,
				selected, depth, false);
	}

	/**
	 * Like collectMatchingDepth with depth 1, but rooted at the file registry.
	 */
	public static ArrayList<Selectable> collectMatching(final boolean selected) {
		final ArrayList<Selectable> rec = new ArrayList<Selectable>();
		return MapCommandController.collectRecursive(GPSService.getFileRegistry(), rec,
				selected, 1, false);
	}

	/**
	 * Stops at the first Selectable whose selection differs from selected.
	 */
	private boolean allMatch(final TreeNode node, final boolean selected) {
		// Short-circuits on the first mismatch found depth first; non-Selectable nodes only pass
		// the check on to their children.
		if (node instanceof Selectable && ((Selectable) node).isSelected() != selected) {
			return false;
		}
		TreeNode[] children;
		for (int length = (children = node.getChildren()).length, i = 0; i < length; ++i) {
			if (!allMatch(children[i], selected)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as getWaypointSelection, applied to the track group.
	 */
	private SelectionMode getTrackSelection() {
		return allMatch(GPSService.getTrackGroup(), true) ? SelectionMode.DeselectAll
				: SelectionMode.SelectAll;
	}

	/**
	 * Does nothing when no activity is current; otherwise openSettings runs later on the UI
	 * thread.
	 */
	public static void refreshMainActivity() {
		final MainActivity activity = FidgetApplication.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new ActivityRefreshTask(activity));
		}
	}

	public static String sortLabel(final SortType mode) {
		// Name is the default, so ByName (mapped to 1) and any unmapped SortType both give Name.
		String label = "Name";
		switch (MapCommandController.modeOrdinalMap()[mode.ordinal()]) {
		case 2:
			label = "Date";
			break;
		case 3:
			label = "Path";
			break;
		}
		return label;
	}

	/**
	 * Built on first use and cached in the static field; each assignment has its own try, so a
	 * Command constant missing at run time leaves only its own slot at 0 and the rest of the table
	 * is still filled.
	 */
	private static int[] commandOrdinalMap() {
		int[] commandOrdinals = MapCommandController.commandOrdinals;
		if (commandOrdinals == null) {
			commandOrdinals = new int[Command.values().length];
			try {
				commandOrdinals[Command.ADD_WAYPOINT.ordinal()] = 3;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.CLOSE.ordinal()] = 7;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.DELETE.ordinal()] = 9;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.DISABLE_MOCK.ordinal()] = 19;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.ENABLE_MOCK.ordinal()] = 18;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.EXPORT.ordinal()] = 5;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.GPS_OFF.ordinal()] = 4;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.LESS.ordinal()] = 13;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.MAP_MODE.ordinal()] = 14;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.MAP_TYPE.ordinal()] = 15;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.MORE.ordinal()] = 12;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.RECORD_TRACK.ordinal()] = 2;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.SELECT_ALL_ACTIVE.ordinal()] = 8;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.SELECT_ALL_FILES.ordinal()] = 10;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.SETTINGS.ordinal()] = 1;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.SHARE.ordinal()] = 6;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.SORT.ordinal()] = 11;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.ZOOM_IN.ordinal()] = 16;
			} catch (NoSuchFieldError ex) {
			}
			try {
				commandOrdinals[Command.ZOOM_OUT.ordinal()] = 17;
			} catch (NoSuchFieldError ex) {
			}
			MapCommandController.commandOrdinals = commandOrdinals;
		}
		return commandOrdinals;
	}

	/**
	 * Same lazy pattern as commandOrdinalMap, for the three sort orders.
	 */
	private static int[] modeOrdinalMap() {
		int[] modeOrdinals = MapCommandController.modeOrdinals;
		if (modeOrdinals == null) {
			modeOrdinals = new int[SortType.values().length];
			try {
				modeOrdinals[SortType.ByDate.ordinal()] = 2;
			} catch (NoSuchFieldError ex) {
			}
			try {
				modeOrdinals[SortType.ByName.ordinal()] = 1;
			} catch (NoSuchFieldError ex) {
			}
			try {
				modeOrdinals[SortType.ByPath.ordinal()] = 3;
			} catch (NoSuchFieldError ex) {
			}
			MapCommandController.modeOrdinals = modeOrdinals;
		}
		return modeOrdinals;
	}

	/**
	 * Wires the depth animator to this scene's curvature listener before any onDrag can start it.
	 */
	MapCommandController(final ComponentBase parent, final CommandNode cmd) {
		super(parent);
		command = cmd;
		depthGesture = new Animator(this, AnimatedProperty.Depth);
		depthGesture.addListener(listener);
		// Assigning the field directly, rather than calling setState, seeds the initial look
		// without notifying any owner.
		state = getState();
	}
}
