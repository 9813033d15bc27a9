/*
 * Shows one waypoint or track as a list row that reacts to horizontal drags, animates itself, and
 * follows the bearing and distance from the device to that item. onDrag picks an action from where
 * along the row the drag lands. Below 0.1 it opens children, below 0.3 it toggles map visibility,
 * above 0.75 it opens track properties or sets a waypoint as target, and anything between toggles
 * selection through toggleHidden. The rotation, depth, slide and visibility Animator objects drive
 * the row's look, and the signed step field is shared by toggleHidden and pick as the quad's
 * curvature. onLocationChanged does nothing until the factory has set hasLocation.
 */
package com.fenbefen.gps.fidget;

import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.gl.BitmapTextureLayer;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.DisplayState;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.LayerTapListener;
import com.fenbefen.gps.gl.LocationMarker;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.StateFactory;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.TrackLayer;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.AnimationScheduler;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;
import com.fenbefen.gps.gl.animation.Interpolator;
import com.fenbefen.gps.gl.animation.LinearInterpolator;

public final class BearingFidget extends Scene implements LocationListener {

	/**
	 * Shared factory that builds instances and registers each one for location updates.
	 */
	public static final StateFactory RENDERER = new BearingFidgetFactory();
	final GpsItem item;

	public static boolean enabled = true;

	@Override
	public TreeNode getCommand() {
		return item;
	}

	/**
	 * These three listeners are field initializers, so they already exist when the constructor
	 * body attaches them to the animators.
	 */
	AnimatorListener rotationListener = new BearingRotationListener(this);
	AnimatorListener depthListener = new BearingDepthListener(this);
	AnimatorListener slideListener = new BearingSlideListener(this);

	Animator rotationX;
	Animator depth;
	Animator slide;
	Animator visibility;

	BearingFidget(ComponentBase screen, GpsItem item) {
		super(screen);
		this.item = item;

		rotationX = new Animator(this, AnimatedProperty.RotationX);
		depth = new Animator(this, AnimatedProperty.Depth);
		slide = new Animator(this, AnimatedProperty.Slide);
		// The visibility animator takes an extra byte argument and, unlike the other three, gets
		// no listener here.
		visibility = new Animator(this, AnimatedProperty.Visibility, (byte) 0);
		rotationX.addListener(rotationListener);
		depth.addListener(depthListener);
		slide.addListener(slideListener);
	}

	/**
	 * Rises from 0 to 1 in the first 20% of the time and falls back to 0 by the end, so the row
	 * tilts and returns; at t=0.6 the value is 1 - 0.4/0.8 = 0.5.
	 */
	static final Interpolator rotationCurve = new LinearInterpolator(
			new double[] { 0, 0.2, 1 },
			new double[] { 0, 1, 0 });
	/**
	 * Maps time 0..1 onto -1..1, so the value crosses 0 halfway through.
	 */
	static final Interpolator depthCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { -1.0, 1.0 });
	static final Interpolator slideCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { 1, 0 });
	static final Interpolator linearCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { 0, 1 });
	/**
	 * Falls to 0 by half time and stays there; fadeInCurve below holds 0 until half time, then
	 * rises to 1.
	 */
	static final Interpolator fadeOutCurve = new LinearInterpolator(
			new double[] { 0, 0.5, 1 },
			new double[] { 1.0, 0, 0 });
	static final Interpolator fadeInCurve = new LinearInterpolator(
			new double[] { 0, 0.5, 1 },
			new double[] { 0.0, 0, 1 });
	/**
	 * Holds 0 for the first 20%, reaches 0.1 at 30%, then climbs to 1; at t=0.65 the value is 0.1
	 * + 0.9 * 0.35/0.7 = 0.55.
	 */
	static final Interpolator slideInCurve = new LinearInterpolator(
			new double[] { 0, 0.2, 0.3, 1 },
			new double[] { 0, 0, 0.1, 1 });
	static final Interpolator visibilityCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { 1.0, 0 });

	/**
	 * Curvature magnitude whose sign follows the selection state; a value of 0 makes toggleHidden
	 * read the magnitude from the quad instead.
	 */
	float step = 0.025f;

	/**
	 * offsetPercent is the drag position as a fraction of the row, and each band sets offset so
	 * that the tilt animation at the end runs only for the -20 and 20 cases.
	 */
	@Override
	public boolean onDrag(GlPrimitive q, float offsetPercent) {

		GpsItem item = this.item;
		BitmapTextureLayer layer = (BitmapTextureLayer) q;

		if (offsetPercent < 0.1f) {
			offset = 0;
			// expand only items that have children
			if (item.getChildren().length > 0) {

				// Records the selection state before the parent handles the tap, so that a
				// previously selected item is toggled once more right after onLayerTap.
				ScrollableListLayer parent = (ScrollableListLayer) q.getParent();
				boolean selected = parent.isSelected(item);
				parent.onLayerTap(layer);
				if (selected) {
					parent.toggleSelected(item);
				}
				// The open animation is handed to the renderer's render-task queue rather than run
				// here.
				OpenAnimTask task = new OpenAnimTask(this, item, parent, selected, q);
				q.getRoot().getActivity().getGLView().getRenderer().postRenderTask(task);
			}
		} else {
			// Band 0.1 to 0.3: flips visibility and centres the map only when the item becomes
			// visible, then passes the tap on to the parent and to each non-null child.
			if (offsetPercent < 0.3f) {
				offset = -20;
				item.setVisible( ! item.isVisible() );
				if (item.isVisible()) {
					MapController.getInstance().moveToItem(item);
				}
				LayerTapListener parent = (LayerTapListener) q.getParent();
				parent.onLayerTap(layer);
				TreeNode[] children = item.getChildren();
				for (TreeNode node : children) {
					if (node != null) {
						parent.onItemTap(node);
					}
				}
			} else {
				// Above 0.75, a track opens its properties on the UI thread when an activity
				// exists, or else the map moves to it; any other item is cast to Waypoint and
				// becomes the target.
				if (offsetPercent > 0.75f) {
					offset = 20;
					if (item instanceof Track) {
						MainActivity activity = FidgetApplication.getCurrentActivity();
						Track t = (Track) item;
						if (activity != null) {
							activity.runOnUiThread( new TrackPropsTask(this, activity, t));
						} else {
							MapController.getInstance().moveToItem(item);
						}
					} else {
						Waypoint w = (Waypoint) item;
						layer.getRoot().getActivity().setTarget(w);
					}
				} else {
					// Band 0.3 to 0.75 toggles selection at once, with no delay.
					toggleHidden(0);
				}
			}
		}

		// A render is requested after every branch so that the change shows.
		ComponentBase screen = getHost();
		screen.getRoot().requestRender(RenderQuality.GENERIC, false);

		// reset
		if (offset != 0f) {
			// A 500 ms tilt runs on rotationX, and ResetOffsetTask runs when it finishes.
			AnimationTask anim = new AnimationTask(500,
					rotationX, rotationCurve);
			q.getAnimationScheduler().start(anim);
			anim.setEndAction(new ResetOffsetTask(this));
		}
		return true;
	}

	/**
	 * -20, 0 or 20, set by the drag band in onDrag.
	 */
	float offset;
	@Override
	protected void onCurrentChanged(GlPrimitive current) {

		if (pointer != null) {
			// Only when a pointer has been set does the new primitive get the current rotationX
			// frame applied.
			pointer.applyFrame(current.getOwner().getAnimator( AnimatedProperty.RotationX ),
					(TexturedQuad) current);
		}
	}

	/**
	 * Does nothing without a current primitive.
	 */
	public void toggleHidden(int delay) {
		GlPrimitive q = getCurrent();

		if (q != null) {
			TexturedQuad tq = (TexturedQuad) q;
			GpsItem file = item;

			if (step == 0f) {
				step = tq.getCurvature();
			}
			offset = 0;
			// The sign comes from the state before the flip: with step 0.025 and the item
			// selected, step stays +0.025 and the item becomes unselected, which matches what pick
			// later sets.
			step = Math.abs(step) * (file.isSelected() ? 1 : -1);
			file.setSelected( ! file.isSelected() );

			AnimationTask anim = new AnimationTask(150, depth, depthCurve);
			// The 150 ms depth animation starts after delay milliseconds.
			q.getAnimationScheduler().schedule (anim, delay);
		}

	}

	@Override
	public void pick(GlPrimitive q) {
		TexturedQuad tq = (TexturedQuad) q;
		// A selected item gets negative curvature and an unselected one positive, with step
		// supplying the magnitude.
		float value = Math.abs(step) * (item.isSelected() ? -1 : 1) ;
		tq.setCurvature ( value );
	}

	@Override
	public void setBounds(RectF rect) {
		// shift the bounds by the slide offset
		double slideFractionAvailable = 1.2;
		// Shifts the rect sideways by 1.2 times the slide value; at slide 0.5 both edges move 0.6.
		float bias = (float) (slide.getValue() * slideFractionAvailable);
		rect.left += bias;
		rect.right += bias;
	}

	/**
	 * Without a current primitive the file is deleted at once; otherwise the tilt, slide and fade
	 * run together for 500 ms and ResetPositionTask runs when the fade ends.
	 */
	public void dismiss() {
		GlPrimitive q = getCurrent();

		if (q == null) {
			deleteFile( item.getSourceFile() );
		} else {
			AnimationScheduler scheduler = q.getAnimationScheduler();

			AnimationTask anim = new AnimationTask(500, rotationX, rotationCurve);
			scheduler.start(anim);

			// Only the slide task is kept, in the animation field.
			animation = new AnimationTask(500, slide, slideInCurve);
			scheduler.start(animation);

			anim = new AnimationTask(500, visibility, visibilityCurve);
			scheduler.start(anim);

			anim.setEndAction(new ResetPositionTask(this));
		}
	}

	/**
	 * The parameter shadows the item field, so the waypoint check uses this.item; the controller's
	 * current waypoint is cleared only when it is this item.
	 */
	final void deleteFile(GpsFile item) {
		ImportThread.enqueueAll(new GpsFile[] { item });
		MapController controller = MapController.getInstance();
		if (controller.getCurrentWaypoint() == this.item) {
			controller.setCurrentWaypoint(null, false);
		}
	}

	AnimationTask animation;

	/**
	 * Degrees after the declination adjustment; distance is in meters, and hasFix tells whether
	 * the last update found a target location.
	 */
	float bearing;
	float distance;
	boolean hasFix;

	@Override
	public DisplayState getState() {
		return null;
	}
	/**
	 * @return the distance to the target in meters
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * @return the bearing to the target
	 */
	public float getBearing() {
		return bearing;
	}

	MarkerRotationHandler pointer;

	/**
	 * Null locations are ignored, and updates return early until hasLocation is set.
	 */
	@Override
	@SuppressWarnings("boxing")
	public void onLocationChanged(Location location) {
		if (location != null) {
			Location loc = null;
			if (!hasLocation)
				return;

			// A waypoint supplies its own location; a track needs the active map view, its track
			// layer and that layer's marker, and a missing link leaves loc null.
			if (item.getType() == NodeType.WAYPOINT) {
				Waypoint w = (Waypoint) item;
				loc = w.getLocation();
			} else {
				Track t = (Track) item;
				MapRenderer map = FidgetApplication.getActiveMapView();
				if (map != null) {
					TrackLayer layer = map.getTrackLayer();
					if (layer != null) {
						LocationMarker item = layer.getItem(t);
						if (item != null) {
							loc = item.getLocation();
						}
					}
				}
			}
			if (loc != null) {
				hasFix = true;

				// Location.bearingTo gives degrees east of true north, and the value from
				// GPSService.getDeclination(true) is subtracted from it.
				float bearing2 = location.bearingTo(loc) - GPSService.getDeclination(true);

				// The bearing changes only when it moves by more than 3. For example, 90 to 92 is
				// ignored, while 90 to 94 is accepted. 359 against 1 counts as 358. The distance
				// follows every fix.
				float distance2 = location.distanceTo(loc);
				boolean turned = Math.abs(bearing2 - bearing) > 3;
				if (turned || distance2 != distance) {
					if (turned)
						bearing = bearing2;
					distance = distance2;

					// The owner is notified only when a value changed and a primitive is current.
					GlPrimitive q = getCurrent();
					if (q != null) {
						((TexturedQuad) q).notifyOwner();
					}
				}
			} else {
				hasFix = false;
			}
		}
	}

	/**
	 * These provider callbacks are required by LocationListener and are left empty.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public String toString() {
		return "NIC( " + item + " )";
	}

	/**
	 * Set by BearingFidgetFactory after it registers the listener.
	 */
	boolean hasLocation;
}
