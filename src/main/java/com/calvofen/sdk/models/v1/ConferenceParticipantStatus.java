package com.calvofen.sdk.models.v1;

/**
 * A participant's status in a conference, as the server names it.
 */
public enum ConferenceParticipantStatus {
    /**
     * Invited, not joined yet.
     */
    IN_PROGRESS,
    ON_AIR,
    LEFT,
    KICKED,
    UNKNOWN;

    /**
     * Case is ignored; null and unknown names give UNKNOWN.
     */
    public static ConferenceParticipantStatus fromString(String status) {
        for (ConferenceParticipantStatus value : values()) {
            // A null status matches no name, because equalsIgnoreCase(null) is false.
            if (value.name().equalsIgnoreCase(status)) return value;
        }
        return UNKNOWN;
    }
}
