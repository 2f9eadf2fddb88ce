package com.calvofen.sdk.json;

/**
 * Body of the replay request: where in the recording to start, in milliseconds.
 */
public class SdkConferenceReplayBody {
    /**
     * Milliseconds into the recording; 0 starts from the beginning.
     */
    public long offset;

    public SdkConferenceReplayBody(long offset) {
        this.offset = offset;
    }
}
