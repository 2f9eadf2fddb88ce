/*
 * Holds a conference status reply from the REST API and turns its raw participant entries into
 * Participant models with their status set. The fields are filled from outside. getConferenceUsers
 * reads the participants list, and getType falls back to an empty string when no type was set.
 */
package com.calvofen.sdk.events.restapi;

import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.SdkParticipant;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ConferenceStatusResult extends BaseEvent {
    public List<SdkParticipant> participants;
    public long startTimestamp;
    public String conferenceId;
    public String type;
    public String conferenceAlias;
    public boolean isLive;

    /**
     * Builds a new list on each call, and a null participants list gives an empty list. Any
     * exception during conversion ends the loop and is printed, and the entries added before it
     * are returned, so the result can be partial.
     */
    public List<Participant> getConferenceUsers() {
        List<Participant> usersList = new ArrayList<>();
        try {
            // Reads the field once so that the null check and the loop work on the same list.
            final List<SdkParticipant> participants = this.participants;
            if (null != participants) {
                for (SdkParticipant participant : participants) {
                    // A participant with null metadata is listed without its name, id and photo.
                    SdkParticipant.Metadata metadata = Opt.of(participant.getMetadata()).or(new SdkParticipant.Metadata());
                    Participant user = new Participant(participant.getUserId(), new ParticipantInfo(metadata.getExternalName(), metadata.getExternalId(), metadata.getExternalPhotoUrl()));
                    // The raw status string is mapped to the enum before it is stored on the
                    // participant.
                    user.updateStatus(ConferenceParticipantStatus.fromString(participant.getStatus()));
                    usersList.add(user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usersList;
    }

    @Override
    public String getType() {
        // Never returns null, so callers can compare the result without a null check.
        return null == type ? "" : type;
    }
}
