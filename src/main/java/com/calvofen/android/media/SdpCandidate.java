package com.calvofen.android.media;

/**
 * A local ICE candidate that the media engine found, for the media section named by its mid and
 * index.
 */
public class SdpCandidate {
    public final String sdpMid;
    /**
     * Index of the media section in the SDP, paired with the mid above.
     */
    public final int sdpMLineIndex;
    public final String sdp;

    public SdpCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
