package com.calvofen.android.media.errors;

/**
 * A peer connection that the media engine reports as failed, for any reason but a disconnection.
 */
public class PeerConnectionFailedError extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public PeerConnectionFailedError(String message) {
        super(message);
    }
}
