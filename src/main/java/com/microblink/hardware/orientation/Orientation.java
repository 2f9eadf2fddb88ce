package com.microblink.hardware.orientation;

/**
 * Orientation of the device when an image was taken.
 */
public enum Orientation {
    /**
     * The declaration order fixes each constant's ordinal.
     */
    ORIENTATION_PORTRAIT,
    ORIENTATION_LANDSCAPE_RIGHT,
    ORIENTATION_PORTRAIT_UPSIDE,
    ORIENTATION_LANDSCAPE_LEFT
}
