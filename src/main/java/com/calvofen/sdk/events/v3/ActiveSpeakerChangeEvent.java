/*
 * Event subclass with no fields of its own; Jackson knows it by the type name
 * ActiveSpeakerChangeEvent.
 */
package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ActiveSpeakerChangeEvent")
public class ActiveSpeakerChangeEvent extends Event {

    @Override
    public String getType() {
        return "ActiveSpeakerChangeEvent";
    }
}
