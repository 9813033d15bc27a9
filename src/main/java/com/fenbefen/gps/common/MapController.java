/*
 * Holds the single shared map viewport with its bearing, rotation, GPS-follow state and current
 * waypoint, and tells registered ViewportListeners of changes. Every move goes through
 * setViewport, which swaps a degenerate box for the saved area, clamps the zoom to 2–19, stores
 * the result in preferences and notifies listeners. moveTo, moveToItem and onLocationChanged build
 * a box from a centre and a zoom. toViewportPoint and toViewportPoints convert between screen
 * fractions and geo points using the current viewport. Rotation comes from rotateBy through a
 * smoothing filter, or from setBearing directly.
 */
package com.fenbefen.gps.common;

import android.location.Location;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.cache.GeoPoint;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.track.filter.SmoothingFilter;

import java.util.ArrayList;

public final class MapController
{

    public MapController()
    {
        followGps = false;
        bearing = 0.0F;
        rotateEnabled = false;
        autoCenter = false;
        viewport = new BoundingBox();
        listeners = new ArrayList();
        tempViewport = new BoundingBox();
        tempBounds = new GeoPoint();
        compassRotator = SmoothingFilter.create(null);
    }

    public static MapController getInstance()
    {
        return instance;
    }

    /**
     * The new listener is called at once with the current viewport, so it needs no separate first
     * query.
     */
    public final void addListener(ViewportListener listener)
    {
        listeners.add(listener);
        listener.onViewportChanged(viewport);
    }

    public final boolean removeListener(ViewportListener listener)
    {
        return listeners.remove(listener);
    }

    private void notifyViewportChanged()
    {
        int i = listeners.size();
        for(int j = 0; j < i; j++)
            ((ViewportListener)listeners.get(j)).onViewportChanged(viewport);

    }

    private void notifyRefresh()
    {
        int i = listeners.size();
        for(int j = 0; j < i; j++)
            ((ViewportListener)listeners.get(j)).onRefresh();

    }

    public final BoundingBox getViewport()
    {
        return viewport;
    }

    public final boolean isAutoCenter()
    {
        return autoCenter;
    }

    public final float getBearing()
    {
        return bearing;
    }

    /**
     * With autoDisableRotation set, a bearing beyond ±10 degrees (e.g. -15) turns rotation off;
     * smaller values keep it on.
     */
    public final void setBearing(float degrees, boolean autoDisableRotation)
    {
        if(bearing != degrees)
        {
            bearing = degrees;
            notifyViewportChanged();
        }
        if(autoDisableRotation && Math.abs(degrees) > 10D)
            setRotateEnabled(false);
    }

    public final Waypoint getCurrentWaypoint()
    {
        return currentWaypoint;
    }

    /**
     * With onlyClear set, only a null waypoint is applied and a non-null one is ignored.
     */
    public final void setCurrentWaypoint(Waypoint waypoint, boolean onlyClear)
    {
        if(!onlyClear || waypoint == null)
        {
            currentWaypoint = waypoint;
            FlurryAgent.logEvent("set_current_wp");
        }
    }

    /**
     * flag true sets autoCenter, so the next followed GPS fix records its offset instead of moving
     * the map. It also sets rotationChanged, which stops unfollowed fixes from re-centring.
     */
    public final void setViewport(BoundingBox boundingbox, boolean flag)
    {
        double zoom;
        BoundingBox area;
        if(boundingbox.isDegenerate())
            area = FidgetApplication.getPrefsManager().getRect(PrefKey.CurrentArea);
        else
            area = boundingbox;
        if(flag)
        {
            rotationChanged = true;
            autoCenter = true;
        }
        // clamp the zoom level to [2, 19]
        double requestedZoom = area.getZoomLevel();
        if(requestedZoom > 19D)
            zoom = 19D;
        else
        if(requestedZoom < 2D)
            zoom = 2D;
        else
            zoom = requestedZoom;
        // When the zoom was clamped, the area is scaled by 2^(zoom − requested) and re-centred at
        // the clamped zoom, e.g. a requested 21 becomes 19 with factor 0.25, and a requested 1
        // becomes 2 with factor 2.
        if(zoom != requestedZoom)
        {
            viewport.expand(area, Math.pow(2D, zoom - requestedZoom));
            viewport.setFromCenter(new GeoPoint(area.getCenterLatitude(), area.getCenterLongitude()), zoom);
        } else
        {
            viewport.set(area);
        }
        // Persisting here lets a later degenerate box fall back to this area.
        FidgetApplication.getPrefsManager().setValue(PrefKey.CurrentArea, viewport);
        notifyViewportChanged();
    }

    /**
     * screenX and screenY are fractions of the view, with 0.5 at its centre. The offset from the
     * centre is rotated by the bearing and mapped onto the viewport's pixel span at its zoom, e.g.
     * (0.5, 0.5) with no tile loader yields the viewport centre. A tile loader shifts the vertical
     * centre by (zoom − 1) / 2, which is zero when its zoom is 1.
     */
    public final void toViewportPoint(GeoPoint geopoint, float screenX, float screenY)
    {
        // Copies the viewport into scratch objects that are reused on every call instead of being
        // allocated.
        tempViewport.set(viewport);
        double zoom = tempViewport.getZoomLevel();
        tempBounds.copyFrom(tempViewport.topLeft);
        double leftX = tempBounds.getPixelX(zoom);
        double topY = tempBounds.getPixelY(zoom);
        tempBounds.copyFrom(tempViewport.bottomRight);
        double rightX = tempBounds.getPixelX(zoom);
        double bottomY = tempBounds.getPixelY(zoom);
        double spanX = rightX - leftX;
        double spanY = bottomY - topY;
        TileLoader tileloader = FidgetApplication.getTileLoader();
        double centerShift = 0.0D;
        if(tileloader != null)
            centerShift = (tileloader.zoom - 1.0F) / 2D;
        float offsetX = (float)(screenX - 0.5D);
        float offsetY = (float)(screenY - (0.5D + centerShift));
        double bearingRadians = Math.toRadians(bearing);
        float rotatedX = (float)(offsetX * Math.cos(bearingRadians) + offsetY * Math.sin(bearingRadians));
        float rotatedY = (float)(-offsetX * Math.sin(bearingRadians) + offsetY * Math.cos(bearingRadians));
        geopoint.setTile(leftX + spanX * (float)(0.5D + rotatedX), topY + spanY * (float)(0.5D + rotatedY), zoom);
    }

    /**
     * Maps in the other direction, without rotation: point j becomes an x, y pair at af[2j] and
     * af[2j+1], as fractions of the viewport span, e.g. a point on the right edge gets x = 1. af
     * needs at least twice as many slots as there are points.
     */
    public final void toViewportPoints(float af[], GeoPoint ageopoint[])
    {
        tempViewport.set(viewport);
        double zoom = tempViewport.getZoomLevel();
        tempBounds.copyFrom(tempViewport.topLeft);
        double leftX = tempBounds.getPixelX(zoom);
        double topY = tempBounds.getPixelY(zoom);
        tempBounds.copyFrom(tempViewport.bottomRight);
        double rightX = tempBounds.getPixelX(zoom);
        double bottomY = tempBounds.getPixelY(zoom);
        double spanX = rightX - leftX;
        double spanY = bottomY - topY;
        int i = ageopoint.length;
        for(int j = 0; j < i; j++)
        {
            GeoPoint geopoint = ageopoint[j];
            double latitude = geopoint.getLatitude();
            double longitude = geopoint.getLongitude();
            tempBounds.setLatLng(latitude, longitude);
            double pointX = tempBounds.getPixelX(zoom);
            double pointY = tempBounds.getPixelY(zoom);
            af[j * 2] = (float)((pointX - leftX) / spanX);
            af[1 + j * 2] = (float)((pointY - topY) / spanY);
        }

    }

    /**
     * Keeps the current zoom but clamps it: above 24 becomes 16 and below 5 becomes 5, e.g. 3
     * gives 5, 30 gives 16 and 12 stays 12.
     */
    public final void moveTo(Location location)
    {
        double zoom = 5D;
        double currentZoom = viewport.getZoomLevel();
        if(currentZoom > 24D)
            zoom = 16D;
        else
        if(!(currentZoom < 5D))
            zoom = currentZoom;
        BoundingBox boundingbox = new BoundingBox();
        boundingbox.setFromCenter(new GeoPoint(location), zoom);
        setViewport(boundingbox, true);
    }

    public final void moveTo(GeoPoint geopoint, double zoom)
    {
        BoundingBox boundingbox = new BoundingBox();
        boundingbox.setFromCenter(geopoint, zoom);
        setViewport(boundingbox, true);
    }

    public final void moveToItem(GpsItem item)
    {
        if(item instanceof Waypoint)
        {
            Waypoint waypoint = (Waypoint)item;
            double currentZoom = viewport.getZoomLevel();
            double zoom;
            if(currentZoom > 24D)
                zoom = 16D;
            else
            if(currentZoom < 5D)
                zoom = 5D;
            else
                zoom = currentZoom;
            BoundingBox box = new BoundingBox();
            box.setFromCenter(new GeoPoint(waypoint.getLocation()), zoom);
            setViewport(box, true);
            FlurryAgent.logEvent("move_to_wp_user");
        } else
        {
            // Any non-waypoint item is cast to Track. Its bounds are expanded by a factor of 2,
            // and the zoom is the smaller of the two zoom estimates, with values above 24 replaced
            // by 16.
            Track track = (Track)item;
            BoundingBox boundingbox = new BoundingBox();
            boundingbox.expand(track.getBounds(), 2D);
            double centerLatitude = boundingbox.getCenterLatitude();
            double centerLongitude = boundingbox.getCenterLongitude();
            double fitZoom = Math.min(boundingbox.getZoomLevel(), boundingbox.getAltZoomLevel());
            double zoom;
            if(fitZoom > 24D)
                zoom = 16D;
            else
                zoom = fitZoom;
            boundingbox.setFromCenter(new GeoPoint(centerLatitude, centerLongitude), zoom);
            setViewport(boundingbox, true);
            FlurryAgent.logEvent("move_to_track_user");
        }
    }

    public final boolean isFollowGps()
    {
        return followGps;
    }

    /**
     * Resets the follow offsets, so the next autoCenter fix measures them afresh.
     */
    public final void setFollowGps(boolean follow)
    {
        followGps = follow;
        offsetLatitude = 0.0D;
        offsetLongitude = 0.0D;
        notifyRefresh();
    }

    /**
     * While following, a fix with autoCenter set only records its offset from the viewport centre
     * and clears the flag. Later fixes re-centre at the fix minus that offset, keeping the zoom
     * and passing flag false, so autoCenter stays clear. When not following and rotationChanged is
     * unset, a fix centres the map at zoom 14 with flag true; that sets rotationChanged, so this
     * jump happens only once.
     */
    public final synchronized void onLocationChanged(Location location)
    {
        if(followGps)
        {
            double centerLatitude = viewport.getCenterLatitude();
            double centerLongitude = viewport.getCenterLongitude();
            if(autoCenter)
            {
                offsetLatitude = location.getLatitude() - centerLatitude;
                offsetLongitude = location.getLongitude() - centerLongitude;
                autoCenter = false;
            } else
            {
                BoundingBox box = new BoundingBox();
                box.setFromCenter(new GeoPoint(location.getLatitude() - offsetLatitude, location.getLongitude() - offsetLongitude), viewport.getZoomLevel());
                setViewport(box, false);
            }
        } else
        if(!rotationChanged)
        {
            BoundingBox boundingbox = new BoundingBox();
            boundingbox.setFromCenter(new GeoPoint(location.getLatitude() - offsetLatitude, location.getLongitude() - offsetLongitude), 14D);
            setViewport(boundingbox, true);
        }
    }

    public final boolean isRotateEnabled()
    {
        return rotateEnabled;
    }

    public final void setRotateEnabled(boolean enabled)
    {
        rotateEnabled = enabled;
        notifyRefresh();
    }

    /**
     * Turns angle wrapping on for the new filter before rotateBy uses it.
     */
    public final void setCompassRotator(SmoothingFilter filter)
    {
        compassRotator = filter;
        filter.setWrapAngles(true);
    }

    /**
     * Ignored unless rotation is on. The negated delta is fed to the smoothing filter, and the
     * filter's output becomes the bearing without the ±10 auto-disable check.
     */
    public final void rotateBy(float degrees)
    {
        if(rotateEnabled)
        {
            compassRotator.update(-degrees, 10);
            setBearing((float)compassRotator.getValue(), false);
        }
    }

    final BoundingBox viewport;
    /**
     * Difference between the GPS fix and the viewport centre, captured on an autoCenter fix and
     * subtracted from later fixes.
     */
    double offsetLatitude;
    double offsetLongitude;
    boolean followGps;
    float bearing;
    Waypoint currentWaypoint;
    boolean rotateEnabled;
    boolean rotationChanged;
    boolean autoCenter;
    ArrayList listeners;
    /**
     * Created eagerly when the class loads and returned by getInstance, though the public
     * constructor lets other instances be made.
     */
    private static final MapController instance = new MapController();
    final BoundingBox tempViewport;
    final GeoPoint tempBounds;
    SmoothingFilter compassRotator;


}
