/*
 * Event subclass with no fields; its Jackson type name is OwnParticipantSwitched, which differs
 * from the class name.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("OwnParticipantSwitched")
public class OwnConferenceParticipantSwitch extends Event {

    @Override
    public String getType() {
        return "OwnParticipantSwitched";
    }
}
