package com.fenbefen.gps.ui;

public class FloatPoint {

    /** The X coordinate of the point. */
    final float x;

    /** The Y coordinate of the point. */
    final float y;

    /**
     * Create a new point with the specified coordinates.
     */
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Get the X value of the point.
     * @return The X value.
     */
    public final float getX() {
        return x;
    }

    /**
     * Get the Y value of the point.
     * @return The Y value.
     */
    public final float getY() {
        return y;
    }

    @Override
    @SuppressWarnings("boxing")
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equals both compare float bit patterns. NaN equals NaN, 0.0 and -0.0 differ,
        // and the two methods stay consistent.
        result = prime * result + Float.floatToIntBits(y);
        result = prime * result + Float.floatToIntBits(x);
        return result;
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass never equals a plain FloatPoint at the
        // same coordinates.
        if (getClass() != obj.getClass())
            return false;
        FloatPoint other = (FloatPoint) obj;
        if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
            return false;
        if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
            return false;
        return true;
    }
}
