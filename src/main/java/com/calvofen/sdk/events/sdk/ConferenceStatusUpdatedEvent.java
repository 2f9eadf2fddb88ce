/*
 * Reports a change of conference status, pairing the new state with the conference, its alias and,
 * for failures, the error behind it.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

public class ConferenceStatusUpdatedEvent {
    public ConferenceStatus state = ConferenceStatus.DEFAULT;
    public Conference conference;
    public String conferenceAlias;
    public Throwable error;

    /**
     * Reads the alias from the conference, so conference must not be null; error stays null.
     */
    public ConferenceStatusUpdatedEvent(Conference conference, ConferenceStatus status) {
        this.conference = conference;
        this.conferenceAlias = conference.getAlias();
        this.state = status;
    }

    public ConferenceStatusUpdatedEvent(Conference conference, ConferenceStatus status, Throwable error) {
        this.conference = conference;
        this.conferenceAlias = conference.getAlias();
        this.state = status;
        this.error = error;
    }

    /**
     * For when only the alias is known; conference and error stay null.
     */
    public ConferenceStatusUpdatedEvent(String conferenceAlias, ConferenceStatus status) {
        this.conferenceAlias = conferenceAlias;
        this.state = status;
    }

    /**
     * Leaves state at DEFAULT and every other field null.
     */
    public ConferenceStatusUpdatedEvent() {
    }
}
