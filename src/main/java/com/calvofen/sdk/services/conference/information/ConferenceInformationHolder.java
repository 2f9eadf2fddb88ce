/*
 * Keeps one ConferenceInformation per conference id in a concurrent map and creates entries on
 * first lookup. It also applies audio and video state changes, posting an event on the given
 * EventBus only when the state really differs. moveConference re-keys an entry under a new id.
 * clearConferencesInformation cleans each entry and then empties the map.
 */
package com.calvofen.sdk.services.conference.information;

import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ConferenceInformationHolder {
    //conference id
    private final ConcurrentHashMap<String, ConferenceInformation> mConferenceInformations = new ConcurrentHashMap<>();

    public ConferenceInformationHolder() {
        super();
    }

    public ConferenceInformation getInformation(String id) {
        ConferenceInformation conferenceInformation = null;
        if (mConferenceInformations.containsKey(id)) {
            conferenceInformation = mConferenceInformations.get(id);
        }

        // Two threads asking for the same new id can each create an entry; putIfAbsent keeps the
        // first one stored and both return it.
        if (conferenceInformation == null) {
            // The entry is built around the session's current participant. When no session
            // participant exists, an empty ParticipantInfo stands in.
            Participant participant = CalvofenSDK.session().getParticipant();
            if (participant == null) {
                participant = new Participant(new ParticipantInfo());
            }

            //create with the current participant, or a dummy one if none
            conferenceInformation = new ConferenceInformation(participant, id);

            ConferenceInformation stored = mConferenceInformations.putIfAbsent(id, conferenceInformation);
            if (null != stored) conferenceInformation = stored;
        }

        return conferenceInformation;
    }

    /**
     * The old state is read before the update so the comparison sees the previous value. Setting
     * the same state twice posts nothing the second time.
     */
    public void setVideoState(ConferenceInformation information,
                              MediaState videoState,
                              EventBus eventBus) {
        //post also the event if it changed
        MediaState old = information.getVideoState();

        information.setVideoState(videoState);

        if (!old.equals(videoState))
            eventBus.post(new VideoStateEvent(information.getConference(), videoState));
    }

    public void setAudioState(ConferenceInformation information,
                              MediaState audioState,
                              EventBus eventBus) {
        //post also the event if it changed
        MediaState old = information.getAudioState();

        information.setAudioState(audioState);

        if (!old.equals(audioState))
            eventBus.post(new AudioStateEvent(information.getConference(), audioState));
    }

    public void moveConference(String conferenceAlias, ConferenceInformation conferenceInformation) {
        // The old id has to be read before setConferenceId, otherwise remove would look up the new
        // alias and leave the old key in the map.
        String old = conferenceInformation.getConference().getId();
        conferenceInformation.getConference().setConferenceId(conferenceAlias);
        mConferenceInformations.remove(old);
        mConferenceInformations.put(conferenceAlias, conferenceInformation);
    }

    public void clearConferencesInformation() {
        Log.d("ConferenceService", "clearConferencesInformation: need consensus to what must be done when logging out...");
        synchronized (mConferenceInformations) {
            for (Map.Entry<String, ConferenceInformation> entry : mConferenceInformations.entrySet()) {
                // Each entry is cleaned before the map is cleared, so callers still holding a
                // ConferenceInformation see its positions, participants and mixers emptied.
                entry.getValue().clean();
            }

            mConferenceInformations.clear();
        }
    }

    public <TYPE> TYPE getService(CalvofenHttp http, ConferenceInformation information, Class<TYPE> inferedClazz) {
        return information.getService(http, inferedClazz);
    }
}
