package com.calvofen.sdk.media.video;

/**
 * The video codecs a conference can be created with; codec is the name sent to the server.
 */
public enum VideoCodecs {
    H264("H264");

    /**
     * The exact string the server receives; here it equals the constant's name.
     */
    public final String codec;

    VideoCodecs(String codec) {
        this.codec = codec;
    }
}
