/*
 * Deprecated JSON event that Jackson builds for a message whose type is ConferenceStatusUpdated,
 * ignoring unknown fields. asParticipants turns its participant entries into ConferenceUser
 * objects carrying each one's external name, id, photo URL and raw status string.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.SdkParticipant;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceStatusUpdated")
public class SubscribedConferenceUpdatedEvent extends Event {
    public List<SdkParticipant> participants;
    public long startTimestamp;
    public String conferenceId;
    public String conferenceAlias;
    public boolean isLive;

    /**
     * Returns an empty list when participants is null. There is no metadata fallback or catch
     * here, so each participant needs non-null metadata, because its name, id and photo are read
     * from it directly.
     */
    public List<ConferenceUser> asParticipants() {
        List<ConferenceUser> usersList = new ArrayList<>();
        if (null != participants) {
            for (SdkParticipant participant : participants) {
                ConferenceUser user = new ConferenceUser(participant.getUserId(), null,
                        new ParticipantInfo(
                                participant.getMetadata().getExternalName(),
                                participant.getMetadata().getExternalId(),
                                participant.getMetadata().getExternalPhotoUrl()
                        ));
                // The status stays the raw server string rather than an enum value.
                user.setStatus(participant.getStatus());
                usersList.add(user);
            }
        }
        return usersList;
    }

    @Override
    public String getType() {
        // Same string as the JsonTypeName and the ConferenceStatusUpdated entry in Event's subtype
        // table.
        return "ConferenceStatusUpdated";
    }
}
