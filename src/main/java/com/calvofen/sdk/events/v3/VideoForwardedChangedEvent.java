package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

import java.util.List;

/**
 * The participants whose video the server now forwards in the conference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("VideoForwardedChanged")
public class VideoForwardedChangedEvent extends Event {

    public String conferenceId;

    /**
     * Ids of the forwarded participants, not a count; null when the key is missing.
     */
    public List<String> videoForwardedId;

    @Override
    public String getType() {
        // Same string as JsonTypeName; it lacks the Event suffix of the class name.
        return "VideoForwardedChanged";
    }
}
