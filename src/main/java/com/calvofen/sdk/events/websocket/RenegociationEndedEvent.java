/*
 * Event subclass with no fields of its own; Jackson knows it by the type name RenegociationEnded,
 * without the Event suffix.
 */
package com.calvofen.sdk.events.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("RenegociationEnded")
public class RenegociationEndedEvent extends Event {

    @Override
    public String getType() {
        return "RenegociationEnded";
    }
}
