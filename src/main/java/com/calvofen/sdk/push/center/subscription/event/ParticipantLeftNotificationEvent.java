package com.calvofen.sdk.push.center.subscription.event;

/**
 * Carries the identifiers of a conference a participant left, as delivered to push subscribers.
 */
public class ParticipantLeftNotificationEvent implements BaseNotificationEvent {
    public final String conferenceId;
    public final String conferenceAlias;

    /**
     * Both values are stored as given, without checks; either of them may be null.
     */
    public ParticipantLeftNotificationEvent(String conferenceId, String conferenceAlias) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
    }
}
