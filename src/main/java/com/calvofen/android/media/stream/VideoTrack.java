package com.calvofen.android.media.stream;

/**
 * A video track of a media stream, known by its track id.
 */
public class VideoTrack {
    public final String id;

    /**
     * Held as given; the id is not checked for null or uniqueness.
     */
    public VideoTrack(String id) {
        this.id = id;
    }
}
