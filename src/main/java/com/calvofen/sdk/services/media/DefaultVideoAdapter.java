package com.calvofen.sdk.services.media;

/**
 * Leaves the video as negotiated.
 */
public class DefaultVideoAdapter implements VideoAdapter {
    /**
     * Every description is ignored, so the negotiated video is never changed.
     */
    @Override
    public void updateSDP(String sdp) {
    }
}
