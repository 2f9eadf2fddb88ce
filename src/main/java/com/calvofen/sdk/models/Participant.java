package com.calvofen.sdk.models;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A participant of a conference: its id on the server, how it presents itself, and its status.
 */
public class Participant {
    private final String id;
    private final ParticipantInfo info;
    /**
     * Stays UNKNOWN until updateStatus is called.
     */
    private ConferenceParticipantStatus status = ConferenceParticipantStatus.UNKNOWN;
    /**
     * Written from the media engine's callbacks and read from the main thread.
     */
    private final List<MediaStream> streams = new CopyOnWriteArrayList<>();

    /**
     * A participant made this way has a null id, so Conference.updateParticipant always appends it
     * and never replaces another.
     */
    public Participant(ParticipantInfo info) {
        this(null, info);
    }

    public Participant(String id, ParticipantInfo info) {
        this.id = id;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public ParticipantInfo getInfo() {
        return info;
    }

    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    public void updateStatus(ConferenceParticipantStatus status) {
        this.status = status;
    }

    /**
     * The participant's streams, to which new streams are added.
     */
    public List<MediaStream> streams() {
        // The live list, not a copy; adding to it changes the participant's streams.
        return streams;
    }

    /**
     * Looks up the streams that {@link #streams()} holds.
     */
    public MediaStreamsHandler streamsHandler() {
        // A new handler on each call, all reading the same live list.
        return new MediaStreamsHandler(streams);
    }
}
