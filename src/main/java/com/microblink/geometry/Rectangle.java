package com.microblink.geometry;

/**
 * Axis-aligned rectangle given by its top-left corner, width and height. Scan regions use
 * coordinates relative to the image, from 0 to 1.
 */
public class Rectangle {

    private final float x;

    private final float y;

    private final float width;

    private final float height;

    /**
     * Values are stored as given, with no check of range or sign.
     */
    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
