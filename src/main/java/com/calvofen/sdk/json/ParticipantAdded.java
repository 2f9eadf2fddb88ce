/*
 * ParticipantEvent known as ParticipantAdded, which inherits the conference, participant and
 * status fields and participant().
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantAdded")
public class ParticipantAdded extends ParticipantEvent {

    @Override
    public String getType() {
        return "ParticipantAdded";
    }
}
