/*
 * Event whose Jackson type name is ConferenceEndedEvent, not the class name, and which carries one
 * conference id.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceEndedEvent")
public class ConferenceEnded extends Event {

    public String conferenceId;

    @Override
    public String getType() {
        return "ConferenceEndedEvent";
    }
}
