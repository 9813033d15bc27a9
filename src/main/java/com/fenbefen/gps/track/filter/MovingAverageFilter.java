package com.fenbefen.gps.track.filter;

public final class MovingAverageFilter extends SmoothingFilter {
	final double weights[];
	final double weightSum;
	final double[] history;
	int count;
	double previousOutput;
	double output;

	/**
	 * Creates a weighted moving average filter.
	 * @param w weights of the history values, newest first (weights[0] applies to the newest value).
	 * When null, a single weight of 1 is used.
	 */
	public MovingAverageFilter(double[] w) {
		this.weights = w == null? new double[] {1} : w;
		double ws = 0;
		for (int size = weights.length, z = 0; z < size; z++) {
			ws += weights[z];
		}
		weightSum = ws;
		history = new double[weights.length];
	}

	@Override
	public final void update(double next, int elapsed) {
		// The first value fills the whole history, so the output starts exactly at that value.
		if (count == 0) {
			for (int z = 0 ; z < history.length; z++) {
				history[z] = next;
			}
			count++;
			output = next;
			previousOutput = next;
			return;
		}

		next = wrapAngleNear(next, previousOutput);

		// slide the history one over and add the next value
		for (int z = count - 1; z > 0; z--) {
			history[z] = history[z - 1];
		}
		history[0] = next;
		if (count < history.length) {
			count++;
		}
		double out = 0;
		for (int z = 0; z < history.length; z++) {
			out += history[z] * weights[z];
		}
		output = out/weightSum;

		if (this.next != null) {
			// The rate passed down the chain uses the outputs before quantization.
			double rate = (output - previousOutput) * 1000 / elapsed;
			this.next.update(rate, elapsed);
		}

		// Stored before quantization, so wrapping and rates follow the exact average.
		previousOutput = output;

		output = quantize(output);
	}

	@Override
	public final double getValue() {
		return quantize(output);
	}
}
