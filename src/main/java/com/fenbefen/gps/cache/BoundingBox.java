/*
 * Holds a map region as two GeoPoint corners, topLeft (north-west) and bottomRight (south-east),
 * and derives its center, spans and zoom level from them. Zoom follows zoom = log2(360 / longitude
 * span), so setFromCenter and getZoomLevel agree on the horizontal axis. Longitude spans wrap
 * across the antimeridian, while the center latitude is taken midway in tile-Y space rather than
 * in degrees.
 */
package com.fenbefen.gps.cache;

public final class BoundingBox {
    public final GeoPoint topLeft = new GeoPoint();
    public final GeoPoint bottomRight = new GeoPoint();

    public BoundingBox() {}

    /**
     * Arguments run west, north, east, south; e.g. (10, 50, 20, 40) puts topLeft at lat 50 lon 10
     * and bottomRight at lat 40 lon 20.
     */
    public BoundingBox(double minLon, double maxLat, double maxLon, double minLat) {
        topLeft.setLatLng(maxLat, minLon);
        bottomRight.setLatLng(minLat, maxLon);
    }

    public BoundingBox(BoundingBox box) {
        topLeft.copyFrom(box.topLeft);
        bottomRight.copyFrom(box.bottomRight);
    }

    public final void setBounds(double minLon, double maxLat, double maxLon, double minLat) {
        topLeft.setLatLng(maxLat, minLon);
        bottomRight.setLatLng(minLat, maxLon);
    }

    public final void setFromCenter(GeoPoint center, double zoom) {
        // At zoom 2 the box is 360 / 4 = 90 degrees wide, 45 on each side of the center.
        double degreeSpan = 360d / Math.pow(2, zoom);
        GeoPoint c = GeoPoint.obtain();
        GeoPoint tl = GeoPoint.obtain();
        GeoPoint br = GeoPoint.obtain();
        c.copyFrom(center);
        c.normalize();
        tl.setLatLng(c.getLatitude(), c.getLongitude()-degreeSpan/2);
        br.setLatLng(c.getLatitude(), c.getLongitude()+degreeSpan/2);
        // dx is the box width in pixels at this zoom; the corners are then shifted dx/2 up and
        // down in pixel terms before setTile, so the height is set from the pixel width rather
        // than from degrees.
        double dx = br.getPixelX(zoom)-tl.getPixelX(zoom);
        GeoPoint xlTl = GeoPoint.obtain();
        GeoPoint xlBr = GeoPoint.obtain();
        xlTl.setTile(tl.getPixelX(zoom), tl.getPixelY(zoom)-dx/2, zoom);
        xlBr.setTile(br.getPixelX(zoom), br.getPixelY(zoom)+dx/2, zoom);
        // The results are copied into the fields before the temporaries are passed to recycle.
        topLeft.copyFrom(xlTl);
        bottomRight.copyFrom(xlBr);
        GeoPoint.recycle(c);
        GeoPoint.recycle(tl);
        GeoPoint.recycle(br);
        GeoPoint.recycle(xlTl);
        GeoPoint.recycle(xlBr);
    }

    public final void set(BoundingBox other) {
        topLeft.copyFrom(other.topLeft);
        bottomRight.copyFrom(other.bottomRight);
    }

    public final void expand(BoundingBox source, double factor) {
        double lon = source.getCenterLongitude();
        double lat = source.getCenterLatitude();
        double lonSpan = source.getLongitudeSpan();
        double latSpan = source.getLatitudeSpan();
        // factor scales the whole span, and halving gives the half-span around the center; factor
        // 2 on a 10 degree wide box yields 20 degrees.
        lonSpan = lonSpan * factor / 2;
        latSpan = latSpan * factor / 2;
        setBounds(lon-lonSpan, lat + latSpan, lon + lonSpan, lat-latSpan);
    }

    public final double getCenterLatitude() {
        double zoom = getZoomLevel();
        double tileIdx0 = GeoPoint.latitudeToTileY(topLeft.getLatitude(), zoom);
        double tileIdx1 = GeoPoint.latitudeToTileY(bottomRight.getLatitude(), zoom);
        // Averaging tile rows puts the center at the Mercator midpoint, which away from the
        // equator differs from the plain mean of the two latitudes.
        return GeoPoint.tileYToLatitude((tileIdx0 + tileIdx1) / 2, zoom);
    }

    public final double getCenterLongitude() {
        return (topLeft.getLongitude()+bottomRight.getLongitude())/2;
    }

    private double getLatitudeSpan() {
        return topLeft.getLatitude()-bottomRight.getLatitude();
    }

    private double getLongitudeSpan() {
        double span = bottomRight.getLongitude()-topLeft.getLongitude();
        // Wraps across the antimeridian: topLeft lon 170 and bottomRight lon -170 give -340 + 360
        // = 20 degrees.
        if(span < 0) span += 360d;
        return span;
    }

    public final double getZoomLevel() {
        double span = getLongitudeSpan();
        // A 90 degree span gives log2(4) = 2; a zero span gives positive infinity.
        return log2(360d/span);
    }

    public final double getAltZoomLevel() {
        // Same formula on the latitude span, folded back into 0 to 360; a 45 degree span gives 3.
        double span = getLatitudeSpan();
        if(span > 360d) span -= 360d;
        else if(span < 0) span += 360d;
        return log2(360d/span);
    }

    public static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /**
     * A zero-width or zero-height box counts as degenerate, which also flags the zero span that
     * would make getZoomLevel infinite.
     */
    public final boolean isDegenerate() {
        return topLeft.isInvalid() || bottomRight.isInvalid() || topLeft.getLatitude() == bottomRight.getLatitude() || topLeft.getLongitude() == bottomRight.getLongitude();
    }

    public final String toString() {
        return topLeft + " - " + bottomRight;
    }
}
