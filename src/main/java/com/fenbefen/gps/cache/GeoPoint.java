/*
 * Holds a latitude/longitude pair and converts it to and from Web Mercator tile coordinates, where
 * the world at zoom z spans 2^z units on each axis. Tile coordinates are cached together with the
 * zoom they were computed for. The constructors, setLatitude, setLongitude, setLatLng and copyFrom
 * reset that zoom to NaN, so the next getPixelX or getPixelY call recomputes. A static pool lets
 * callers reuse instances through obtain() and recycle().
 */
package com.fenbefen.gps.cache;

import android.location.Location;

import java.util.ArrayList;

public final class GeoPoint {

	private double latitude;
	private double longitude;
	private double pixelX;
	private double pixelY;
	private double zoom = Double.NaN;

	// Pool of reusable instances
	private static ArrayList pool = new ArrayList();

	/**
	 * Under the pool lock, returns the most recently recycled point, or a new one when the pool is
	 * empty. A reused point keeps its old coordinates, so callers set them before use.
	 */
	public static GeoPoint obtain() {
		GeoPoint point = null;
		synchronized (pool) {
			final int size = pool.size();
			if (size > 0) {
				point = (GeoPoint)pool.remove(size - 1);
			} else {
				point = new GeoPoint();
			}
		}
		return point;
	}

	/**
	 * Adds the point with no duplicate check and no reset, so a caller must not keep using a point
	 * after recycling it.
	 */
	public static void recycle(GeoPoint point) {
		synchronized (pool) {
			pool.add(point);
		}
	}

	public GeoPoint() {

	}

	public GeoPoint(double latitude, double longitude) {
		setLatLng(latitude, longitude);
	}

	public GeoPoint(GeoPoint from) {
		setLatLng(from.latitude, from.longitude);
	}

	public GeoPoint(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public final void normalize() {
		latitude = normalizeLongitude(latitude);
		longitude = normalizeLongitude(longitude);
	}

	/**
	 * Shifts by whole turns into [-180, 180]: 190 becomes -170, 540 becomes 180 and -540 becomes
	 * -180.
	 */
	public static double normalizeLongitude(double longitude) {
		while (longitude > 180) {
			longitude -= 360;
		}
		while (longitude < -180) {
			longitude += 360;
		}
		return longitude;
	}

	/**
	 * At zoom 1 (mapSize 2), longitude 0 gives pixelX (0+180)/360*2 = 1. Latitude 0 gives ln(tan 0
	 * + 1/cos 0) = 0, so pixelY = 2/2 = 1, the centre of the map.
	 */
	private void updatePixels() {
		final double mapSize = Math.pow(2, zoom);
		pixelX = (longitude + 180) / 360 * mapSize;
		final double latRad = Math.toRadians(latitude);
		pixelY = mapSize
				* (1 - (Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI)) / 2;
	}

	/**
	 * The inverse of latitudeToTileY. tileY 0 gives about 85.0511 at any zoom, the top edge of the
	 * square map.
	 */
	public static double tileYToLatitude(double tileY, double zoom) {
		final double mapSize = Math.pow(2, zoom);
		return Math.atan(Math.sinh(Math.PI * (1 - 2 * tileY / mapSize))) * 180 / Math.PI;
	}

	public static double latitudeToTileY(double latitude, double zoom) {
		final double mapSize = Math.pow(2, zoom);
		final double latRad = Math.toRadians(latitude);
		return mapSize * (1 - (Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI)) / 2;
	}

	public final double getPixelX(double zoom) {
		// After a reset the stored zoom is NaN, which never equals a number, so the first call
		// recomputes; later calls at the same zoom reuse the cached values.
		if (this.zoom != zoom) {
			this.zoom = zoom;
			updatePixels();
		}
		return this.pixelX;
	}

	public final double getPixelY(double zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			updatePixels();
		}
		return this.pixelY;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	/**
	 * Stores the given tile coordinates and zoom directly and derives latitude and longitude from
	 * them, so a following getPixelX/Y at this zoom returns these exact values.
	 */
	public final GeoPoint setTile(double tileX, double tileY, double zoom) {
		this.pixelX = tileX;
		this.pixelY = tileY;
		this.zoom = zoom;
		final double mapSize = Math.pow(2, this.zoom);
		longitude = this.pixelX / mapSize * 360 - 180;
		latitude = Math.atan(Math.sinh(Math.PI * (1 - 2 * this.pixelY / mapSize))) * 180 / Math.PI;
		return this;
	}

	public final GeoPoint setLatitude(double latitude) {
		this.latitude = latitude;
		// Resetting zoom to NaN makes the next getPixelX/Y call recompute, at any zoom.
		zoom = Double.NaN;
		return this;
	}

	public final GeoPoint setLongitude(double longitude) {
		this.longitude = longitude;
		zoom = Double.NaN;
		return this;
	}

	public final GeoPoint setLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		zoom = Double.NaN;
		return this;
	}

	public final GeoPoint copyFrom(GeoPoint point) {
		latitude = point.latitude;
		longitude = point.longitude;
		zoom = Double.NaN;
		return this;
	}

	@Override
	public final String toString() {
		return String.valueOf(latitude) + ":" + String.valueOf(longitude); //$NON-NLS-1$
	}

	public final boolean isInvalid() {
		return Double.isNaN(latitude) || Double.isInfinite(latitude)
				|| Double.isNaN(longitude) || Double.isInfinite(longitude);
	}
}
