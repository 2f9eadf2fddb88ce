package com.microblink.image;

import com.microblink.geometry.Rectangle;
import com.microblink.hardware.orientation.Orientation;

/**
 * An image to recognise, with the orientation of the device that took it and the region of
 * interest; made by {@link ImageBuilder}. It holds either NV21 pixel data with its size or a
 * camera2 image, which holds its own size.
 */
public class Image {

    /**
     * Null for a camera2 image.
     */
    final byte[] nv21Data;

    final int width;

    final int height;

    final android.media.Image cameraImage;

    final Orientation orientation;

    final Rectangle roi;

    /**
     * ImageBuilder sets exactly one of nv21Data and cameraImage. Width and height are 0 with
     * cameraImage.
     */
    Image(byte[] nv21Data, int width, int height, android.media.Image cameraImage, Orientation orientation, Rectangle roi) {
        this.nv21Data = nv21Data;
        this.width = width;
        this.height = height;
        this.cameraImage = cameraImage;
        this.orientation = orientation;
        this.roi = roi;
    }
}
