package com.calvofen.sdk.models;

import com.calvofen.sdk.json.ConferencePermission;

import java.util.Set;

/**
 * The permissions to give a participant of the conference.
 */
public class ParticipantPermissions {
    public Participant participant;
    public Set<ConferencePermission> permissions;

    /**
     * The set is stored as given, so later changes to it show here.
     */
    public ParticipantPermissions(Participant participant, Set<ConferencePermission> permissions) {
        this.participant = participant;
        this.permissions = permissions;
    }
}
