package com.calvofen.android.media.errors;

/**
 * A failure of the media engine: its creation, or starting or stopping its media.
 */
public class MediaEngineException extends Exception {
    /**
     * Carries only a message; no cause or error code is kept.
     */
    public MediaEngineException(String message) {
        super(message);
    }
}
