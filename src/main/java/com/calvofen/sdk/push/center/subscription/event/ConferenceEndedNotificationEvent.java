/*
 * Immutable notification event carrying the id and alias of a conference that ended; the
 * constructor sets both final fields once and toString prints them, with a null field shown as
 * null inside the quotes.
 */
package com.calvofen.sdk.push.center.subscription.event;

public class ConferenceEndedNotificationEvent implements BaseNotificationEvent {
    public final String conferenceId;
    public final String conferenceAlias;

    public ConferenceEndedNotificationEvent(String conferenceId,
                                            String conferenceAlias) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
    }

    @Override
    public String toString() {
        return "ConferenceEndedNotificationEvent{" +
                "conferenceId='" + conferenceId + '\'' +
                ", conferenceAlias='" + conferenceAlias + '\'' +
                '}';
    }
}
