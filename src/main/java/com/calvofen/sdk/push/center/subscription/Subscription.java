package com.calvofen.sdk.push.center.subscription;

/**
 * The notifications one can subscribe to; type is the name the server knows them by.
 */
public enum Subscription {
    Created("Conference.Created"),
    Ended("Conference.Ended"),
    ParticipantJoined("Participant.Joined"),
    ParticipantLeft("Participant.Left"),
    Invitation("Invitation");

    /**
     * The constant's name differs from this value; the server only knows the value.
     */
    public final String type;

    Subscription(String type) {
        this.type = type;
    }
}
