package com.calvofen.sdk.push.center.management;

/**
 * Posted when a push says a conference was destroyed or its invitation cancelled.
 */
public class PushConferenceDestroyed {
    public final String conferenceId;

    public PushConferenceDestroyed(String conferenceId) {
        // Stored as given, with no check on a null or empty id.
        this.conferenceId = conferenceId;
    }
}
