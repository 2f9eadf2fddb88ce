package com.calvofen.sdk.services.conference.information;

/**
 * Whether the local conference is a live one or the replay of a recording.
 */
public enum LocalConferenceType {
    /**
     * NONE means no conference is live or being replayed locally.
     */
    NONE,
    CONFERENCE,
    REPLAY
}
