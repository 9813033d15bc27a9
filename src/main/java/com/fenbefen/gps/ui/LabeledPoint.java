package com.fenbefen.gps.ui;

import com.fenbefen.gps.format.ResourceSource;

/**
 * A {@link FloatPoint} that carries an image.
 */
public final class LabeledPoint extends FloatPoint {

    public final ResourceSource image;

    /**
     * Built only through of(). Equality adds the image to the coordinates.
     */
    private LabeledPoint(float x, float y, ResourceSource image) {
        super(x, y);
        this.image = image;
    }

    @Override
    @SuppressWarnings("boxing")
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null image hashes as 0, consistent with equals treating two null images as
        // equal.
        result = prime * result + ((image == null) ? 0 : image.hashCode());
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
        if (image == null) {
            if (other.image != null)
                return false;
        } else if (!image.equals(other.image))
            return false;
        return true;
    }

    /**
     * Create a new point with the specified coordinates and image.
     */
    public static LabeledPoint of(float x, float y, ResourceSource image) {
        return new LabeledPoint(x, y, image);
    }

}
