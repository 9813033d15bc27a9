package com.fenbefen.gps.cache;

import android.location.Location;

import com.fenbefen.gps.common.TrackGroup;

import java.util.ArrayList;

/**
 * A recorded track: a list of locations together with its child segments.
 */
public final class Track extends GpsItem {
	TrackGroup group;
	/**
	 * Kept in insertion order, so index 0 is the oldest location and the last index is the newest.
	 */
	private ArrayList locations = new ArrayList();

	private Waypoint[] segments;
	private ArrayList segmentList = new ArrayList();
	/**
	 * The same instance is overwritten and returned by every getBounds call.
	 */
	final BoundingBox bounds = new BoundingBox();
	long startTime;

	public Track(TrackGroup group, String name, long time) {
		this.group = group;
		if (group != null) {
			group.addChild(this);
		}
		this.name = name;
		startTime = time;
	}

	/**
	 * Grows the list with empty placeholder locations up to index i, so any non-negative index is
	 * accepted and getLocationCount grows with it.
	 */
	public final Location locationAt(int i) {
		while (locations.size() - 1 < i) {
			locations.add(new Location("TrackManager"));
		}
		return (Location) locations.get(i);
	}

	@Override
	public final TreeNode getParent() {
		return group;
	}

	@Override
	public final synchronized TreeNode[] getChildren() {
		// The array is built lazily and cached until addChild clears it.
		if (segments == null) {
			segments = (Waypoint[]) segmentList.toArray(new Waypoint[segmentList.size()]);
		}
		return segments;
	}

	@Override
	public final NodeType getType() {
		return NodeType.TRACK;
	}

	@Override
	public final synchronized void addChild(TreeNode child) {
		// Clearing the cache first makes the next getChildren rebuild it with the new child.
		segments = null;
		segmentList.add((Waypoint) child);
		markChanged();
		if (group != null) {
			group.markChanged();
		}
	}

	@Override
	public final long getTimestamp() {
		// A start time of zero or less falls back to the first location's time. It stays 0 if the
		// track is empty.
		if (startTime <= 0 && locations.size() > 0) {
			return ((Location) locations.get(0)).getTime();
		}
		return startTime;
	}

	@Override
	public final void setTimestamp(long time) {
		startTime = time;
	}

	/**
	 * Returns the number of location objects in this track.
	 */
	public final int getLocationCount() {
		return locations.size();
	}

	/**
	 * Returns a location that is part of this track.
	 * 
	 * @param index
	 *            the 0-based offset of this location
	 * @return a stored location
	 */
	public final Location getLocation(int index) {
		return (Location) locations.get(index);
	}

	/**
	 * Get the oldest tracked location, oldest being defined as the one earliest
	 * in the array.
	 * 
	 * @return a stored location
	 */
	public final Location getFirstLocation() {
		// An empty track throws IndexOutOfBoundsException here.
		return (Location) locations.get(0);
	}

	/**
	 * Get the most recent tracked location. The 'most recent' is defined as the
	 * one last in the array.
	 * 
	 * @return a stored location
	 */
	public final Location getLastLocation() {
		return (Location) locations.get(locations.size() - 1);
	}

	/**
	 * Appends a location to this track. This class does not filter 
	 * or reorder locations.
	 * 
	 * @param l the location to add
	 */
	public final void addLocation(Location l) {
		locations.add(l);
	}

	/**
	 * Returns a bounding box for this track. The points are all samples from this track.
	 * @return bounds
	 */
	public final BoundingBox getBounds() {
		int size = locations.size();
		if (size == 0) {
			// An empty track yields an all-zero box.
			bounds.setBounds(0, 0, 0, 0);
			return bounds;
		}
		bounds.setBounds(180, -180, -180, 180);
		for (int i = 0; i < size; i++) {
			Location location = (Location) locations.get(i);
			double value;
			// The loop raises topLeft latitude and lowers bottomRight latitude, moves topLeft
			// longitude down and bottomRight longitude up.
			if ((value = location.getLatitude()) > bounds.topLeft.getLatitude()) {
				bounds.topLeft.setLatitude(value);
			}
			if (value < bounds.bottomRight.getLatitude()) {
				bounds.bottomRight.setLatitude(value);
			}
			if ((value = location.getLongitude()) < bounds.topLeft.getLongitude()) {
				bounds.topLeft.setLongitude(value);
			}
			if (value > bounds.bottomRight.getLongitude()) {
				bounds.bottomRight.setLongitude(value);
			}
		}
		return bounds;
	}

	@Override
	public String toString() {
		return "Track " + name;
	}
}
