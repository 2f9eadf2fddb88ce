package com.microblink.image;

import com.microblink.geometry.Rectangle;
import com.microblink.hardware.orientation.Orientation;

/**
 * Makes {@link Image}s from camera frames.
 */
public final class ImageBuilder {

    private ImageBuilder() {
    }

    /**
     * @param data NV21 frame of the camera1 API
     * @param roi region of interest, in pixels of the frame
     */
    public static Image buildImageFromCamera1NV21Frame(byte[] data, int width, int height, Orientation orientation, Rectangle roi) {
        // The array is kept, not copied, so later writes to it change this image.
        return new Image(data, width, height, null, orientation, roi);
    }

    /**
     * @param image frame of the camera2 API, which holds its size
     * @param roi region of interest, in pixels of the frame
     */
    public static Image buildImageFromCamera2Image(android.media.Image image, Orientation orientation, Rectangle roi) {
        // Size 0 because the camera2 image holds its own.
        return new Image(null, 0, 0, image, orientation, roi);
    }
}
