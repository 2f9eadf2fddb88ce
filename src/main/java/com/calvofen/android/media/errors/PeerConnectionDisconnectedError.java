package com.calvofen.android.media.errors;

/**
 * A peer connection that the media engine reports as disconnected.
 */
public class PeerConnectionDisconnectedError extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public PeerConnectionDisconnectedError(String message) {
        super(message);
    }
}
