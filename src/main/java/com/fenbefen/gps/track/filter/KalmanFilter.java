/*
 * Smooths a scalar stream with a one-dimensional Kalman filter whose gain shrinks as the error
 * covariance settles; each update can pass the estimate's change, scaled by 1000/elapsed, to a
 * chained filter.
 */
package com.fenbefen.gps.track.filter;

/**
 * A very simple one-dimension kalman filter.
 */
public final class KalmanFilter extends SmoothingFilter {
	private double processNoise = 0.00001;
	private double measurementNoise = 0.01;
	private double errorCovariance = 1;
	private double estimate = 0;
	private double gain;
	private double previousValue;

	public KalmanFilter() {
	}

	public KalmanFilter(double noise) {
		processNoise = noise;
		measurementNoise = 0.01;
	}

	@Override
	public final void update(double next, int elapsed) {
		// With the defaults the first gain is 1.00001/1.01001, about 0.99, so from an estimate of
		// 0 an input of 500 gives about 495.
		gain = (errorCovariance + processNoise)/((errorCovariance + processNoise) + measurementNoise);
		errorCovariance = (measurementNoise * (errorCovariance + processNoise)) / (measurementNoise + (errorCovariance + processNoise));
		next = wrapAngleNear(next, estimate);
		previousValue = estimate;
		estimate = estimate + gain * (next - estimate);

		if (this.next != null) {
			double rate = (estimate - previousValue) * 1000 / elapsed;
			this.next.update(rate, elapsed);
		}
	}

	@Override
	public final double getValue() {
		return estimate;
	}
}
