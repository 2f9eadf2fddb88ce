/*
 * ParticipantEvent known as ParticipantSwitched, which inherits the conference, participant and
 * status fields and participant().
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantSwitched")
public class ParticipantSwitched extends ParticipantEvent {

    @Override
    public String getType() {
        return "ParticipantSwitched";
    }
}
