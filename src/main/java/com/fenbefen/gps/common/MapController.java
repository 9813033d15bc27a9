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

/**
 * Shared map camera: viewport, bearing and GPS-follow state, with listeners told of each change.
 */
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
     * A new listener immediately receives the current viewport.
     */
    public final void addListener(ViewportListener viewportlistener)
    {
        listeners.add(viewportlistener);
        viewportlistener.onViewportChanged(viewport);
    }

    public final boolean removeListener(ViewportListener viewportlistener)
    {
        return listeners.remove(viewportlistener);
    }

    /**
     * Listeners get the shared viewport object itself, not a copy.
     */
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
     * With flag set, a bearing beyond ±10 degrees (e.g. -15) turns rotation off; smaller values
     * keep it on.
     */
    public final void setBearing(float f, boolean flag)
    {
        if(bearing != f)
        {
            bearing = f;
            notifyViewportChanged();
        }
        if(flag && Math.abs(f) > 10D)
            setRotateEnabled(false);
    }

    public final Waypoint getCurrentWaypoint()
    {
        return currentWaypoint;
    }

    /**
     * With flag set, only a null waypoint is applied and a non-null one is ignored.
     */
    public final void setCurrentWaypoint(Waypoint waypoint, boolean flag)
    {
        if(!flag || waypoint == null)
        {
            currentWaypoint = waypoint;
            FlurryAgent.logEvent("set_current_wp");
        }
    }

    /**
     * A degenerate box falls back to the saved area. flag sets rotationChanged and autoCenter. The
     * result is saved to preferences before listeners are notified.
     */
    public final void setViewport(BoundingBox boundingbox, boolean flag)
    {
        double d = 19D;
        BoundingBox boundingbox1;
        if(boundingbox.isDegenerate())
            boundingbox1 = FidgetApplication.getPrefsManager().getRect(PrefKey.CurrentArea);
        else
            boundingbox1 = boundingbox;
        if(flag)
        {
            rotationChanged = true;
            autoCenter = true;
        }
        // clamp the zoom level to [2, 19]
        double d1 = boundingbox1.getZoomLevel();
        if(d1 > 19D)
            d = 19D;
        else
        if(d1 < 2D)
            d = 2D;
        else
            d = d1;
        // When clamped, the box is scaled by 2^(clamped - requested) and recentred, e.g. a request
        // for 21 clamped to 19 gives a factor of 0.25.
        if(d != d1)
        {
            viewport.expand(boundingbox1, Math.pow(2D, d - d1));
            viewport.setFromCenter(new GeoPoint(boundingbox1.getCenterLatitude(), boundingbox1.getCenterLongitude()), d);
        } else
        {
            viewport.set(boundingbox1);
        }
        FidgetApplication.getPrefsManager().setValue(PrefKey.CurrentArea, viewport);
        notifyViewportChanged();
    }

    /**
     * Maps normalized screen coordinates (centre 0.5, 0.5) to a geo point, undoing the map
     * bearing. The vertical centre moves by (zoom - 1) / 2, e.g. 0.25 when zoom is 1.5.
     */
    public final void toViewportPoint(GeoPoint geopoint, float f, float f1)
    {
        tempViewport.set(viewport);
        double d = tempViewport.getZoomLevel();
        tempBounds.copyFrom(tempViewport.topLeft);
        double d1 = tempBounds.getPixelX(d);
        double d2 = tempBounds.getPixelY(d);
        tempBounds.copyFrom(tempViewport.bottomRight);
        double d3 = tempBounds.getPixelX(d);
        double d4 = tempBounds.getPixelY(d);
        double d5 = d3 - d1;
        double d6 = d4 - d2;
        TileLoader tileloader = FidgetApplication.getTileLoader();
        double d7 = 0.0D;
        if(tileloader != null)
            d7 = (tileloader.zoom - 1.0F) / 2D;
        float f2 = (float)(f - 0.5D);
        float f3 = (float)(f1 - (0.5D + d7));
        double d8 = Math.toRadians(bearing);
        float f4 = (float)(f2 * Math.cos(d8) + f3 * Math.sin(d8));
        float f5 = (float)(-f2 * Math.sin(d8) + f3 * Math.cos(d8));
        geopoint.setTile(d1 + d5 * (float)(0.5D + f4), d2 + d6 * (float)(0.5D + f5), d);
    }

    /**
     * Inverse mapping without bearing: point j goes to af[2j] and af[2j+1] as fractions of the
     * viewport, so af needs at least twice as many slots as there are points.
     */
    public final void toViewportPoints(float af[], GeoPoint ageopoint[])
    {
        tempViewport.set(viewport);
        double d = tempViewport.getZoomLevel();
        tempBounds.copyFrom(tempViewport.topLeft);
        double d1 = tempBounds.getPixelX(d);
        double d2 = tempBounds.getPixelY(d);
        tempBounds.copyFrom(tempViewport.bottomRight);
        double d3 = tempBounds.getPixelX(d);
        double d4 = tempBounds.getPixelY(d);
        double d5 = d3 - d1;
        double d6 = d4 - d2;
        int i = ageopoint.length;
        for(int j = 0; j < i; j++)
        {
            GeoPoint geopoint = ageopoint[j];
            double d7 = geopoint.getLatitude();
            double d8 = geopoint.getLongitude();
            tempBounds.setLatLng(d7, d8);
            double d9 = tempBounds.getPixelX(d);
            double d10 = tempBounds.getPixelY(d);
            af[j * 2] = (float)((d9 - d1) / d5);
            af[1 + j * 2] = (float)((d10 - d2) / d6);
        }

    }

    /**
     * Keeps the current zoom between 5 and 24; below 5 it uses 5, and above 24 it uses 16.
     */
    public final void moveTo(Location location)
    {
        double d = 5D;
        double d1 = viewport.getZoomLevel();
        if(d1 > 24D)
            d = 16D;
        else
        if(!(d1 < 5D))
            d = d1;
        BoundingBox boundingbox = new BoundingBox();
        boundingbox.setFromCenter(new GeoPoint(location), d);
        setViewport(boundingbox, true);
    }

    public final void moveTo(GeoPoint geopoint, double d)
    {
        BoundingBox boundingbox = new BoundingBox();
        boundingbox.setFromCenter(geopoint, d);
        setViewport(boundingbox, true);
    }

    /**
     * Anything that is not a Waypoint is cast to Track, so other item types throw. A track fits a
     * box expanded by 2 at the smaller of its two zoom levels, capped to 16 above 24.
     */
    public final void moveToItem(GpsItem gpsitem)
    {
        if(gpsitem instanceof Waypoint)
        {
            Waypoint waypoint = (Waypoint)gpsitem;
            double d1 = viewport.getZoomLevel();
            double d;
            if(d1 > 24D)
                d = 16D;
            else
            if(d1 < 5D)
                d = 5D;
            else
                d = d1;
            BoundingBox boundingbox1 = new BoundingBox();
            boundingbox1.setFromCenter(new GeoPoint(waypoint.getLocation()), d);
            setViewport(boundingbox1, true);
            FlurryAgent.logEvent("move_to_wp_user");
        } else
        {
            Track track = (Track)gpsitem;
            BoundingBox boundingbox = new BoundingBox();
            boundingbox.expand(track.getBounds(), 2D);
            double d3 = boundingbox.getCenterLatitude();
            double d4 = boundingbox.getCenterLongitude();
            double d5 = Math.min(boundingbox.getZoomLevel(), boundingbox.getAltZoomLevel());
            double d2;
            if(d5 > 24D)
                d2 = 16D;
            else
                d2 = d5;
            boundingbox.setFromCenter(new GeoPoint(d3, d4), d2);
            setViewport(boundingbox, true);
            FlurryAgent.logEvent("move_to_track_user");
        }
    }

    public final boolean isFollowGps()
    {
        return followGps;
    }

    /**
     * Switching follow mode clears the offset between the fix and the map centre.
     */
    public final void setFollowGps(boolean flag)
    {
        followGps = flag;
        offsetLatitude = 0.0D;
        offsetLongitude = 0.0D;
        notifyRefresh();
    }

    /**
     * In follow mode, the first fix after a move records the offset from the map centre, and later
     * fixes keep that offset. Otherwise only fixes before rotationChanged is set recentre at zoom
     * 14, and this setViewport call sets it.
     */
    public final synchronized void onLocationChanged(Location location)
    {
        if(followGps)
        {
            double d = viewport.getCenterLatitude();
            double d1 = viewport.getCenterLongitude();
            if(autoCenter)
            {
                offsetLatitude = location.getLatitude() - d;
                offsetLongitude = location.getLongitude() - d1;
                autoCenter = false;
            } else
            {
                BoundingBox boundingbox3 = new BoundingBox();
                boundingbox3.setFromCenter(new GeoPoint(location.getLatitude() - offsetLatitude, location.getLongitude() - offsetLongitude), viewport.getZoomLevel());
                setViewport(boundingbox3, false);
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

    public final void setRotateEnabled(boolean flag)
    {
        rotateEnabled = flag;
        notifyRefresh();
    }

    /**
     * Angle wrapping is turned on for every filter installed here.
     */
    public final void setCompassRotator(SmoothingFilter smoothingfilter)
    {
        compassRotator = smoothingfilter;
        smoothingfilter.setWrapAngles(true);
    }

    /**
     * Ignored unless rotation is enabled; the smoothed value becomes the bearing without the ±10
     * auto-disable check.
     */
    public final void rotateBy(float f)
    {
        if(rotateEnabled)
        {
            compassRotator.update(-f, 10);
            setBearing((float)compassRotator.getValue(), false);
        }
    }

    final BoundingBox viewport;
    double offsetLatitude;
    double offsetLongitude;
    boolean followGps;
    float bearing;
    Waypoint currentWaypoint;
    boolean rotateEnabled;
    boolean rotationChanged;
    boolean autoCenter;
    ArrayList listeners;
    private static final MapController instance = new MapController();
    /**
     * Scratch objects reused by every conversion call instead of allocating new ones.
     */
    final BoundingBox tempViewport;
    final GeoPoint tempBounds;
    SmoothingFilter compassRotator;


}
