/*
 * Holds a conference's id, alias, Dolby Voice flag and two participant lists, while its state is
 * read through from the ConferenceInformation given at construction rather than stored here.
 * Participants are merged by id: updateParticipant replaces a known entry in place or appends a
 * new one, and updateRestParticipants feeds each REST participant through it, keyed by external
 * id. The two id setters return this so they can be chained.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conference as the app sees it: its id, alias and participants. Its state is the one its
 * ConferenceInformation holds.
 */
public class Conference {
    private final ConferenceInformation information;
    /**
     * Copy-on-write, so a caller can iterate the list getParticipants returns while updates
     * replace or add entries; each write copies the backing array.
     */
    private final List<Participant> participants = new CopyOnWriteArrayList<>();
    private final List<Participant> mixers = new CopyOnWriteArrayList<>();
    private String id;
    private String alias;
    private boolean dolbyVoice;

    public Conference(ConferenceInformation information) {
        this.information = information;
    }

    public String getId() {
        return id;
    }

    public Conference setConferenceId(String id) {
        this.id = id;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public Conference setConferenceAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Nothing is stored here, so each call follows what the ConferenceInformation currently holds.
     */
    public ConferenceStatus getState() {
        return information.getConferenceState();
    }

    /**
     * The live list itself is returned, so a caller's changes to it change the conference.
     */
    public List<Participant> getParticipants() {
        return participants;
    }

    public List<Participant> getMixers() {
        return mixers;
    }

    /**
     * Replaces the participant of the same id, or adds it.
     */
    public void updateParticipant(Participant participant) {
        // A known entry with a null id never matches, and neither does an incoming participant
        // with a null id, so id-less participants are always appended, even twice.
        for (Participant known : participants) {
            if (null != known.getId() && known.getId().equals(participant.getId())) {
                // Participant does not override equals, so indexOf finds this very entry by
                // identity.
                participants.set(participants.indexOf(known), participant);
                return;
            }
        }
        participants.add(participant);
    }

    /**
     * REST answers name participants by their external id only, which then stands as their id.
     */
    public void updateRestParticipants(List<RestParticipant> restParticipants) {
        for (RestParticipant restParticipant : restParticipants) {
            String externalId = restParticipant.getExternalId();
            // A null external id gives a null id, so that participant is appended rather than
            // merged.
            updateParticipant(new Participant(externalId, new ParticipantInfo(null, externalId, null)));
        }
    }

    public boolean isDolbyVoice() {
        return dolbyVoice;
    }

    public void setDolbyVoice(boolean dolbyVoice) {
        this.dolbyVoice = dolbyVoice;
    }

    @Override
    public String toString() {
        // Only the size of participants is printed; mixers are left out.
        return "Conference{id='" + id + "', alias='" + alias + "', participants=" + participants.size() + '}';
    }
}
