/*
 * Participant update event whose conference and user ids arrive as conference_id and user_id,
 * alongside status, participantType and audio, with unknown fields ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantUpdated")
public class ParticipantUpdated extends Event {

    @JsonProperty("conference_id")
    public String conferenceId;

    @JsonProperty("user_id")
    public String participantId;

    @JsonProperty("status")
    public String status;

    @JsonProperty("participantType")
    public String participantType;

    @JsonProperty("audio")
    public Boolean audio;

    /**
     * Treats a missing audio value as false, so callers never unbox a null Boolean.
     */
    public boolean isAudio() {
        return null != this.audio && this.audio.booleanValue();
    }

    public ParticipantUpdated() {

    }

    @Override
    public String getType() {
        return "ParticipantUpdated";
    }
}
