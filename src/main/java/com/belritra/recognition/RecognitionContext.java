package com.belritra.recognition;

/**
 * The recognition library's context, which holds the licensed features; known by its native
 * handle.
 */
public class RecognitionContext {

    private final long handle;

    /**
     * Wraps an existing native handle; nothing here creates or frees it.
     */
    public RecognitionContext(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }
}
