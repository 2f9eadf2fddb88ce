package com.calvofen.sdk.models;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;

/**
 * A participant of a conference: its id on the server, how it presents itself, and its status.
 */
public class Participant {
    private final String id;
    private final ParticipantInfo info;
    private ConferenceParticipantStatus status = ConferenceParticipantStatus.UNKNOWN;

    public Participant(ParticipantInfo info) {
        this(null, info);
    }

    public Participant(String id, ParticipantInfo info) {
        this.id = id;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    public void updateStatus(ConferenceParticipantStatus status) {
        this.status = status;
    }
}
