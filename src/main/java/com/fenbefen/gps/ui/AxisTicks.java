package com.fenbefen.gps.ui;

final class AxisTicks {

    /** Number of major tick divisions. */
    final int divisions;

    /** Minimum value on the axis. */
    final float minimum;

    /** Maximum value on the axis. */
    final float maximum;

    /** Resolution of one division. */
    final float step;

    /**
     * Create tick marks for the specified axis range.
     */
    public AxisTicks(int divisions, float minimum, float maximum) {
        this.divisions = divisions;
        this.minimum = minimum;
        this.maximum = maximum;
        // Step is rounded to a whole number: 0 to 100 over 3 divisions gives 33.
        step = Math.round((this.maximum - this.minimum) / this.divisions);
    }

}
