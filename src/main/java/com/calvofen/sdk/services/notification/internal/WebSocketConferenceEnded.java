/*
 * Websocket notification that a conference ended, carrying its id and alias; getType returns the
 * same name as @JsonTypeName, and unknown JSON fields are skipped.
 */
package com.calvofen.sdk.services.notification.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceEndedNotification")
public class WebSocketConferenceEnded extends Event {

    public String conferenceId;

    public String conferenceAlias;

    @Override
    public String getType() {
        return "ConferenceEndedNotification";
    }
}
