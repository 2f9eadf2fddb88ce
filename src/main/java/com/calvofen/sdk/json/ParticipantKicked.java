/*
 * ParticipantEvent known as ParticipantKicked, which inherits the conference, participant and
 * status fields and participant().
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantKicked")
public class ParticipantKicked extends ParticipantEvent {

    @Override
    public String getType() {
        return "ParticipantKicked";
    }
}
