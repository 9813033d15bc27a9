package com.fenbefen.gps.track.filter;

public abstract class SmoothingFilter {
	boolean wrapAngles;
	SmoothingFilter next;
	double quantumStep;
	/**
	 * The maximum quantum for this filter.
	 * Values are truncated to multiples of quantumStep/quantumScale.
	 */
	double quantumScale;

	abstract public void update(double next, int elapsed);

	abstract public double getValue();

	/**
	 * Wraps an angle around an interval centered about another angle,
	 * if angle wrapping is enabled.
	 * 
	 * @param next
	 *            the angle to wrap
	 * @param from
	 *            an angle to center the interval on.
	 * @return the next angle
	 */
	public final double wrapAngleNear(double next, double from) {
		if (wrapAngles) {
			// Moves next to within 180 degrees of from. For example, next 350 with from 10 becomes
			// -10.
			while (next - from > 180) {
				next -= 360;
			}
			while (next - from < -180) {
				next += 360;
			}
		}
		return next;
	}

	public final double quantize(double unrounded) {
		if (wrapAngles) {
			// Brings the value into the range 0 to 360.
			while (unrounded > 360) {
				unrounded -= 360;
			}
			while (unrounded < 0) {
				unrounded += 360;
			}
		}

		// A zero scale disables quantization.
		if (quantumScale != 0) {
			// The int cast truncates toward zero. For example, scale 10 and step 1 turn 3.79 into
			// 37, giving 3.7.
			int temp = (int) (quantumScale / quantumStep * unrounded);
			return (double) temp * quantumStep / quantumScale;
		}
		return unrounded;
	}

	public final void setWrapAngles(boolean wrapAngles) {
		this.wrapAngles = wrapAngles;
	}

	public final SmoothingFilter getNext() {
		return next;
	}

	public final void setNext(SmoothingFilter next) {
		this.next = next;
	}

	/**
	 * Sets the optional quantization.
	 * @param maxValue the maximum quantum for this filter.
	 * @param datumStep the size step for quantization.
	 */
	public final void setQuantum(double maxValue, double datumStep) {
		quantumScale = maxValue;
		quantumStep = datumStep;
	}

	/**
	 * Creates a moving average filter for null or a weight array, a Kalman filter
	 * for "kalmal", and a plain moving average filter otherwise.
	 */
	public static SmoothingFilter create(Object weights) {
		if (weights == null) {
			return new MovingAverageFilter(null);
		} else if (weights instanceof double[]) {
			double[] array = (double[]) weights;
			return new MovingAverageFilter(array);
		}
		if (weights instanceof String) {
			// Only the exact string "kalmal" gives a Kalman filter. Any other string or type gives
			// a single-weight moving average.
			if (weights.equals("kalmal")) {
				return new KalmanFilter();
			}
		}
		
		return new MovingAverageFilter(null);
	}

}
