/*
 * Piecewise-linear curve through the points (xs[i], ys[i]) with ascending xs, and inputs outside
 * the range extend the end segments. Example: xs {0,0.5,1} and ys {0,1,0} give 0.5 at x 0.75.
 */
package com.fenbefen.gps.gl.animation;

public final class LinearInterpolator extends Interpolator
{
	double[] xs;
	double[] ys;

	public LinearInterpolator(double[] xs, double[] ys)
	{
		this.xs = xs;
		this.ys = ys;
	}

	@Override
	public final double interpolate(double x)
	{
		int start = 0;
		for (; start < xs.length - 2 && !(x < xs[start]); start++)
			if (x >= xs[start] && x <= xs[start + 1])
				break;

		double delta = xs[start + 1] - xs[start];
		x -= xs[start];
		x /= delta;

		return ys[start] + (ys[start + 1] - ys[start]) * x;
	}
}
