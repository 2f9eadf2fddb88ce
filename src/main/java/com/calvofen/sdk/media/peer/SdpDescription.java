package com.calvofen.sdk.media.peer;

/**
 * A session description: its SDP type ("offer", "answer") and its text.
 */
public class SdpDescription {
    /**
     * Kept as the SDP type string, not as a Type value.
     */
    public final String type;
    public final String sdp;

    public SdpDescription(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
