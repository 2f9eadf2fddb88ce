package com.calvofen.sdk.push.center.subscription.event;

/**
 * Carries the identifiers of a conference that was created, as delivered to push subscribers.
 */
public class ConferenceCreatedNotificationEvent implements BaseNotificationEvent {
    public final String conferenceId;
    public final String conferenceAlias;

    /**
     * Both values are stored as given, without checks; either of them may be null.
     */
    public ConferenceCreatedNotificationEvent(String conferenceId, String conferenceAlias) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
    }
}
