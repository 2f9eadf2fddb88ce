package com.belritra.base.camera.capturedImage;

import com.belritra.recognition.Native;

/**
 * Size of a camera image, registered with the recognition library under a handle.
 */
public class ImageDescription {

    private final int width;

    private final int height;

    private final long handle;

    public ImageDescription(int width, int height) {
        this.width = width;
        this.height = height;
        // Each construction calls into the recognition library and gets a new handle, even for
        // equal sizes.
        handle = Native.sc_image_description_new(width, height);
    }

    public long getHandle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
