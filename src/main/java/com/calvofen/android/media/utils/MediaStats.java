package com.calvofen.android.media.utils;

/**
 * The WebRTC stats of one peer, built by the media engine: its text is a JSON array of stats
 * objects, each with its "type".
 */
public class MediaStats {
    public final String userId;
    private final String json;

    public MediaStats(String userId, String json) {
        this.userId = userId;
        this.json = json;
    }

    @Override
    public String toString() {
        // Returns the raw JSON text, so printing the stats gives the whole array.
        return json;
    }
}
