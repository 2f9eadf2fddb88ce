package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MediaState;

/**
 * The local participant's video in the conference changed state.
 */
public class VideoStateEvent {
    /**
     * Which conference the video state is for; neither field changes after construction.
     */
    public final Conference conference;
    public final MediaState mediaState;

    public VideoStateEvent(Conference conference, MediaState mediaState) {
        this.conference = conference;
        this.mediaState = mediaState;
    }
}
