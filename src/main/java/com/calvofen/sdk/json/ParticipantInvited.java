package com.calvofen.sdk.json;

import java.util.Set;

/**
 * A participant to invite with the permissions it gets in the conference.
 */
public class ParticipantInvited {
    private final ParticipantInfo participant;
    private final Set<ConferencePermission> permissions;

    public ParticipantInvited(ParticipantInfo participant, Set<ConferencePermission> permissions) {
        this.participant = participant;
        // The set is stored as given, not copied, so later changes to the caller's set show here.
        this.permissions = permissions;
    }

    public ParticipantInfo getParticipant() {
        return participant;
    }

    public Set<ConferencePermission> getPermissions() {
        return permissions;
    }
}
