/*
 * Holds a participant's id, info and conference status, which the public constructor sets and the
 * getters return; nothing in this class changes them afterwards.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;

public class ParticipantNotification {
    private String id;
    private ParticipantInfo participantInfo;
    private ConferenceParticipantStatus status;

    private String quality;


    private ParticipantNotification() {
    }

    /**
     * Stores the arguments as given, nulls included; the delegation to the private constructor
     * adds no setup of its own.
     */
    public ParticipantNotification(String participantId, ParticipantInfo participantInfo, ConferenceParticipantStatus status) {
        this();
        this.id = participantId;
        this.participantInfo = participantInfo;
        this.status = status;
    }


    public String getId() {
        return id;
    }

    public ParticipantInfo getInfo() {
        return participantInfo;
    }

    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The label reads "Participant" rather than the class name, and participantInfo prints
        // through its own toString.
        return "Participant{" +
                "id='" + id + '\'' +
                ", participantInfo=" + participantInfo +
                ", status=" + status +
                ", quality='" + quality + '\'' +
                '}';
    }
}
