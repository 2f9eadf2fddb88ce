/*
 * Websocket notification that a participant left a conference, with its id and alias; getType
 * returns the same name as @JsonTypeName, and unknown fields are skipped.
 */
package com.calvofen.sdk.services.notification.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantLeftNotification")
public class WebSocketParticipantLeft extends Event {

    public String conferenceId;

    public String conferenceAlias;

    @Override
    public String getType() {
        return "ParticipantLeftNotification";
    }
}
