package com.calvofen.sdk.models.v1;

import com.calvofen.sdk.json.ParticipantInfo;

/**
 * A participant of a conference someone subscribed to, with the status the server gave it.
 */
public class ConferenceUser {
    private final String userId;
    /**
     * The only field that can change after construction; kept as the server's raw string.
     */
    private String status;
    private final ParticipantInfo participantInfo;

    public ConferenceUser(String userId, String status, ParticipantInfo participantInfo) {
        this.userId = userId;
        this.status = status;
        this.participantInfo = participantInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
