package com.belritra.base.camera.capturedImage;

/**
 * Buffer of a camera image. Once released, it no longer holds the image.
 */
public class ImageBuffer {

    /**
     * The image as NV21 bytes with its description.
     */
    public static class LegacyRepresentation {

        public final byte[] buffer;

        public final ImageDescription description;

        public LegacyRepresentation(byte[] buffer, ImageDescription description) {
            this.buffer = buffer;
            this.description = description;
        }
    }

    private LegacyRepresentation legacyRepresentation;

    public ImageBuffer(byte[] nv21Data, ImageDescription description) {
        // The bytes are held as given, not copied.
        legacyRepresentation = new LegacyRepresentation(nv21Data, description);
    }

    /**
     * @return the image as NV21 bytes, or null once the buffer is released
     */
    public LegacyRepresentation getLegacyRepresentation() {
        return legacyRepresentation;
    }

    /**
     * Gives up the image.
     */
    public void release() {
        // Only drops the reference: later getLegacyRepresentation calls return null, and a second
        // release changes nothing.
        legacyRepresentation = null;
    }
}
