package com.belritra.barcodepicker.internal;

import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.recognition.ContextStatusException;

/**
 * A scanner of the barcode picker: it is fed camera frames and hands each one back when it is
 * done with it.
 */
public interface Scanner {

    /**
     * Processes the frame; the frame comes back through the {@link ProcessingCallback}.
     *
     * @param orientation rotation of the frame, in degrees
     * @throws ContextStatusException if the recognition context does not allow scanning
     */
    void processFrameAsync(CapturedFrame frame, int orientation) throws ContextStatusException;

    /**
     * A frame captured by the camera.
     */
    class CapturedFrame {

        /**
         * Held as given; once the buffer is released, the frame no longer holds an image.
         */
        public final ImageBuffer buffer;

        public CapturedFrame(ImageBuffer buffer) {
            this.buffer = buffer;
        }
    }

    /**
     * Receives the frames a scanner is done with.
     */
    interface ProcessingCallback {

        /**
         * Gets back the same frame object passed to processFrameAsync, so its buffer can then be
         * reused or released.
         */
        void processingDone(CapturedFrame frame);
    }
}
