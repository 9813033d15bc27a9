/*
 * A scene for a waypoint in the GL list that also receives location updates. Its constructor ties
 * a RotationX animator to WaypointRotationHandler and a Depth animator to WaypointDepthHandler,
 * which turn animator values into quad yaw and depth through rotationOffset and depthScale.
 * rangeState, set through setInRange, decides what a drag does: an in-range waypoint becomes the
 * activity's target, and any other is centred on the map. The factory registers each instance with
 * GPSService and sets registered.
 */
package com.fenbefen.gps.fidget;

import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.DisplayState;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;
import com.fenbefen.gps.gl.animation.Interpolator;
import com.fenbefen.gps.gl.animation.LinearInterpolator;

public final class WaypointObject extends Scene implements LocationListener {

    public static final StateFactory RENDERER = new WaypointObjectFactory();

    final Waypoint waypoint;
    boolean registered;

    /**
     * Each curve pairs input points with output values. pulseCurve rises from 0 to 1 by input 0.2
     * and falls back to 0 at input 1, so 0.6 gives 0.5. hideCurve reaches 0 at 0.5 and stays
     * there, while showCurve is 0 until 0.5 and reaches 1 at 1.
     */
    static final Interpolator pulseCurve;
    static final Interpolator swingCurve;
    static final Interpolator fadeOutCurve;
    static final Interpolator fadeInCurve;
    static final Interpolator hideCurve, showCurve;

    static {
        pulseCurve = new LinearInterpolator(new double[]{0.0, 0.2, 1.0}, new double[]{0.0, 1.0, 0.0});
        swingCurve = new LinearInterpolator(new double[]{0.0, 1.0}, new double[]{-1.0, 1.0});
        fadeOutCurve = new LinearInterpolator(new double[]{0.0, 1.0}, new double[]{1.0, 0.0});
        fadeInCurve = new LinearInterpolator(new double[]{0.0, 1.0}, new double[]{0.0, 1.0});
        hideCurve = new LinearInterpolator(new double[]{0.0, 0.5, 1.0}, new double[]{1.0, 0.0, 0.0});
        showCurve = new LinearInterpolator(new double[]{0.0, 0.5, 1.0}, new double[]{0.0, 0.0, 1.0});
    }

    Animator rotationProperty, depthProperty;
    AnimatorListener rotationHandler, depthHandler;
    RangeState rangeState = RangeState.NO_DATA;
    /**
     * The yaw reached when the RotationX animator is at 1; with the default 0, rotation leaves the
     * yaw at 0.
     */
    float rotationOffset;
    /**
     * Multiplier for the Depth animator value; an animator value of 0.5 gives a depth of 0.0125.
     */
    float depthScale = 0.025f;

    WaypointObject(ComponentBase object, Waypoint rt) {
        super(object);
        this.waypoint = rt;
        this.rotationHandler = new WaypointRotationHandler(this);
        this.depthHandler = new WaypointDepthHandler(this);
        this.rotationProperty = new Animator(this, AnimatedProperty.RotationX);
        this.depthProperty = new Animator(this, AnimatedProperty.Depth);
        // Each update of these animators calls its handler, which writes to the quad returned by
        // getCurrent().
        this.rotationProperty.addListener(rotationHandler);
        this.depthProperty.addListener(depthHandler);
    }

    @Override
    public final DisplayState getState() {
        return null;
    }

    @Override
    public final TreeNode getCommand() {
        return waypoint;
    }

    @Override
    public final boolean onDrag(GlPrimitive prim, float distance) {
        // Only a non-Track node in range becomes the activity's target. Every other case,
        // including NO_DATA, moves the map to the item.
        if (!((Object) waypoint instanceof Track)) {
            if (this.rangeState == RangeState.IN_RANGE) {
                Waypoint wp = ((Waypoint) waypoint);
                prim.getRoot().getActivity().setTarget(wp);
                return true;
            }
        }

        MapController ctrl = MapController.getInstance();
        ctrl.moveToItem(waypoint);

        // The drag is always reported as handled.
        return true;
    }

    @Override
    public final void pick(GlPrimitive prim) {
        // do nothing
    }

    @Override
    public final void setBounds(RectF rect) {
        // do nothing
    }

    @Override
    public void onLocationChanged(Location location) {
        // A scene not registered through the factory removes itself from the GPS service on its
        // first update, and the rest of this handler still runs.
        if (!registered) {
            GPSService s = GPSService.getInstance();
            if (s != null) {
                s.removeLocationListener(this);
            }
        }
        MapController c = MapController.getInstance();

        waypoint.isRead();

        // When a read waypoint is out of range and the map auto-centres, following the GPS is
        // turned off.
        if (waypoint.isRead()) {
            if (this.rangeState == RangeState.OUT_OF_RANGE) {
                if (c.isAutoCenter()) {
                    c.setFollowGps(false);
                }
            }
        }
    }

    /**
     * Status and provider changes are ignored; only location updates are acted on.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bn) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Until this is called, rangeState stays NO_DATA. In that state a drag neither selects the
     * waypoint nor is auto-centring touched.
     */
    public final void setInRange(boolean inRange) {
        this.rangeState = (inRange ? RangeState.IN_RANGE : RangeState.OUT_OF_RANGE);
    }
}
