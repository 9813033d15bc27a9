/*
 * Computes an elevation profile over a slice of a Track, run as a Runnable. It takes a fixed
 * number of samples of altitude minus GPSService.getGeoidHeight at each point, smoothed by a fresh
 * KalmanFilter, and also tracks minimum, maximum, distance and raw climb. run fills every field
 * and then posts an EventDispatchTask to the main thread, so the getters only hold results once
 * run has finished.
 */
package com.fenbefen.gps.cache;

import android.location.Location;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.track.filter.KalmanFilter;
import com.fenbefen.gps.track.filter.SmoothingFilter;

public final class ElevationProfile implements Runnable {
	public final double startFraction;
	public final double endFraction;
	/**
	 * Fixed at construction: the track's location count once count/2 exceeds 100 (202 or more
	 * points), else the requested number.
	 */
	public final int sampleCount;
	public final Track track;
	public final EventListener listener;
	
	float totalDistance;
	float totalClimb;
	float[] samples;
	float minAltitude;
	float maxAltitude;
	int validCount;

	public ElevationProfile(final Track track, EventListener listener, double startFraction, double endFraction, int samples) {
		this.track = track;
		this.listener = listener;
		this.startFraction = startFraction;
		this.endFraction = endFraction;
		// tracks with more than 200 points get one sample per point
		this.sampleCount = 100 < track.getLocationCount() / 2 ? track.getLocationCount() : samples;
		
	}

	/**
	 * Fills an array of smoothed elevation samples over the selected part of the track,
	 * together with the extremes, distance and total climb.
	 */
	@Override
	public final void run() {
		int locationCount = track.getLocationCount();
		float start = Math.round(locationCount * startFraction);
		// endFraction is added to startFraction, so it is a span length: 1000 points with 0.25 and
		// 0.5 give start 250 and end 750.
		float end = Math.round(locationCount * (startFraction + endFraction));

		// Fractional stride; with that example and 100 samples it is 5, giving positions 250, 255,
		// up to 745.
		final float step = (end - start) / sampleCount;

		samples = new float[sampleCount];

		SmoothingFilter filter = new KalmanFilter();

		validCount = 0;
		// If no position is in range, these sentinels are what the getters return.
		minAltitude = 10000000;
		maxAltitude = -10000000;
		totalDistance = 0;
		totalClimb = 0;
		Location previous = null;

		for (int i = 0; i < sampleCount; i++) {
			int pos = Math.round(start + i * step);
			if (pos >= 0 && pos < locationCount) {
				Location next = track.getLocation(pos);
				// Elapsed is 0, but a new KalmanFilter has no chained filter, so no rate is
				// divided by it.
				filter.update((float) next.getAltitude() - GPSService.getGeoidHeight(next.getLatitude(), next.getLongitude()), 0);
				float value = (float) filter.getValue();
				samples[i] = value;
				if (value > maxAltitude) {
					maxAltitude = value;
				}
				if (value < minAltitude) {
					minAltitude = value;
				}
				validCount++;
				if (previous != null) {
					totalDistance += next.distanceTo(previous);
					// Uses the raw altitudes, not the filtered ones. Only rises add to the climb.
					totalClimb += (float) Math.max(0, next.getAltitude() - previous.getAltitude());
				}
				previous = next;
			} else {
				samples[i] = Float.NaN;
				// Clearing previous stops distance and climb from spanning an out-of-range gap.
				previous = null;
			}
		}
		
		FidgetApplication.postToMainThread(new EventDispatchTask(this));
	}
	
	public final float[] getSamples() {
		return samples;
	}

	public final int getValidCount() {
		return validCount;
	}

	public final float getMinAltitude() {
		return minAltitude;
	}

	public final float getMaxAltitude() {
		return maxAltitude;
	}

	public final float getTotalDistance() {
		return totalDistance;
	}

	public final float getTotalClimb() {
		return totalClimb;
	}
}
