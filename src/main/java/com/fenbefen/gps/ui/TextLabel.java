package com.fenbefen.gps.ui;

public final class TextLabel extends FloatPoint {

    public final String text;
    public final int color;
    public final float textSize;

    /**
     * The short form places the label at (0.5, 0.05) with a fixed color and size.
     */
    private TextLabel(String text) {
        super(0.5f, 0.05f);
        this.text = text;
        this.color = 0xFFFFFF;
        this.textSize = 28f;
    }

    private TextLabel(float x, float y, String text, int color, float textSize) {
        super(x, y);
        this.text = text;
        this.color = color;
        this.textSize = textSize;
    }

    /**
     * Hash and equals cover only coordinates and text, so labels that differ only in color or size
     * are equal.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        TextLabel other = (TextLabel) obj;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }

    /**
     * Create a label at (0.5, 0.05) with color 0xFFFFFF and text size of 28.
     */
    public static TextLabel of(String text) {
        return new TextLabel(text);
    }

    /**
     * Create a new point with the specified coordinates, color, text label and text size.
     */
    public static TextLabel of(float x, float y, String text, int color, float textSize) {
        return new TextLabel(x, y, text, color, textSize);
    }

    /**
     * Create a new point with the specified coordinates, color, and text label, with text size of 28.
     */
    public static TextLabel of(float x, float y, String text, int color) {
        // Same as the five-argument form with text size 28.
        return new TextLabel(x, y, text, color, 28f);
    }
}
