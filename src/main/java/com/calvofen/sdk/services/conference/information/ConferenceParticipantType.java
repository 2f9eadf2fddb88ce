package com.calvofen.sdk.services.conference.information;

/**
 * How the local participant takes part: with media (NORMAL), only receiving (LISTENER), or
 * broadcasting.
 */
public enum ConferenceParticipantType {
    /**
     * ConferenceJoinOptions.Builder uses NORMAL unless another type is set.
     */
    NORMAL,
    LISTENER,
    BROADCASTER
}
