package com.calvofen.sdk.services.media;

/**
 * Told of each session description the media negotiates, to adapt the video to it.
 */
public interface VideoAdapter {
    /**
     * The sdp is the session description text as it was negotiated.
     */
    void updateSDP(String sdp);
}
