package com.calvofen.android.media.stream;

/**
 * An audio track of a media stream, known by its track id.
 */
public class AudioTrack {
    public final String id;

    /**
     * Held as given; the id is not checked for null or uniqueness.
     */
    public AudioTrack(String id) {
        this.id = id;
    }
}
