package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MediaState;

/**
 * The local participant's audio in the conference changed state.
 */
public class AudioStateEvent {
    /**
     * The conference the state applies to; both fields are set once and never change.
     */
    public final Conference conference;
    public final MediaState mediaState;

    public AudioStateEvent(Conference conference, MediaState mediaState) {
        this.conference = conference;
        this.mediaState = mediaState;
    }
}
