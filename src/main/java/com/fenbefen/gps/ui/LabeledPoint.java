package com.fenbefen.gps.ui;

import com.fenbefen.gps.format.ResourceSource;

/**
 * A {@link FloatPoint} that carries a waypoint.
 */
public final class LabeledPoint extends FloatPoint {

    public final ResourceSource waypoint;

    /**
     * Built only through of(). Equality adds the waypoint to the coordinates.
     */
    private LabeledPoint(float x, float y, ResourceSource waypoint) {
        super(x, y);
        this.waypoint = waypoint;
    }

    @Override
    @SuppressWarnings("boxing")
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null waypoint hashes as 0, consistent with equals treating two null waypoints as
        // equal.
        result = prime * result + ((waypoint == null) ? 0 : waypoint.hashCode());
        return result;
    }

    @Override
    @SuppressWarnings("boxing")
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        LabeledPoint other = (LabeledPoint) obj;
        if (waypoint == null) {
            if (other.waypoint != null)
                return false;
        } else if (!waypoint.equals(other.waypoint))
            return false;
        return true;
    }

    /**
     * Create a new point with the specified coordinates and waypoint.
     */
    public static LabeledPoint of(float x, float y, ResourceSource waypoint) {
        return new LabeledPoint(x, y, waypoint);
    }

}
