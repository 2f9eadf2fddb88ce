package com.calvofen.sdk.models;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.MediaStreamType;

import java.util.List;

/**
 * Looks up a participant's streams by type.
 */
public class MediaStreamsHandler {
    private final List<MediaStream> streams;

    /**
     * Holds the participant's list itself, so streams added later are found.
     */
    MediaStreamsHandler(List<MediaStream> streams) {
        this.streams = streams;
    }

    /**
     * The first stream of the type, or null.
     */
    public MediaStream getFirst(MediaStreamType type) {
        // When several streams share a type, list order decides which one is returned.
        for (MediaStream stream : streams) {
            if (type == stream.getType()) return stream;
        }
        return null;
    }
}
