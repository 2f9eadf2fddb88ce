package com.calvofen.sdk.json;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the websocket events about one participant of a conference: which conference and
 * participant, its status and type there, and how it presents itself. Field names follow
 * ParticipantUpdated.
 */
public abstract class ParticipantEvent extends Event {

    /**
     * The JSON key stays conference_id even if the field is renamed.
     */
    @JsonProperty("conference_id")
    public String conferenceId;

    /**
     * The key user_id carries the participant's id.
     */
    @JsonProperty("user_id")
    public String participantId;

    public String status;

    public String participantType;

    public String externalName;

    public String externalId;

    public String externalPhotoUrl;

    /**
     * The participant the event is about, with its status.
     */
    public Participant participant() {
        // A new Participant on each call, so two calls give two separate objects.
        Participant participant = new Participant(participantId,
                new ParticipantInfo(externalName, externalId, externalPhotoUrl));
        // The status string is turned into the enum before it is set on the participant.
        participant.updateStatus(ConferenceParticipantStatus.fromString(status));
        return participant;
    }
}
