package com.calvofen.sdk.media.peer;

/**
 * Told of the local session description a pending operation waited for, or of null when the wait
 * timed out.
 */
public interface PendingPeerCallback {
    /**
     * Implementations must handle null, which means a timeout.
     */
    void onMessage(SdpMessage message);
}
