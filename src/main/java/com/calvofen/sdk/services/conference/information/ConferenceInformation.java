/*
 * Holds the client-side state of one conference: the Conference model, the local participant's
 * role, audio and video states, screen share and own-video flags, spatial positions per
 * participant id, the access token and a lazily built HTTP stack. Callers change audio and video
 * state through the package-private setters; ConferenceInformationHolder uses them so it can post
 * change events. getService builds the OkHttp client first, then the Retrofit instances from that
 * client, then caches one service object per interface class. clean empties the positions and the
 * conference's participant and mixer lists but keeps the object usable.
 */
package com.calvofen.sdk.services.conference.information;

import android.util.Log;

import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.media.audio.ParticipantPosition;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

public class ConferenceInformation {
    private final static String TAG = ConferenceInformation.class.getSimpleName();

    /**
     * Starts at DEFAULT. The create flow moves it to CREATED through setConferenceState.
     */
    private ConferenceStatus state = ConferenceStatus.DEFAULT;
    private boolean mOwnVideoStarted = false;
    //caches the retrofit services created for this conference
    private HashMap<Class<?>, Object> services = new HashMap<>();

    private MediaState videoState;
    // current audio state during the conference
    private MediaState audioState;

    private boolean telecomMode = false;
    private OkHttpClient client;
    private CalvofenHttp.Clientretrofit retrofits;
    private AccessToken accessToken;
    private ConferenceParticipantType participantType;
    /**
     * Keyed by external id with the same external id as value. It is filled by
     * participantsToConferenceParticipants.
     */
    private Map<String, String> participantIdsCached = new HashMap<>();
    private List<Participant> mLastInvitationReceived = new ArrayList<>();
    private Conference mConference = new Conference(this);
    private LocalConferenceType mConferenceType = LocalConferenceType.NONE;
    private boolean mOwnScreenShareStarted = false;
    /**
     * Participant id to position. getPosition supplies (0, 0) for ids missing here without storing
     * it.
     */
    private HashMap<String, ParticipantPosition> mPositions = new HashMap<>();

    // holds various information states related to video forwarding
    private final VideoForwarding videoForwardingStrategyParameters;

    /**
     * Shared by the public constructor, so the default role and media states are set before any
     * participant is added.
     */
    private ConferenceInformation() {
        videoForwardingStrategyParameters = new VideoForwarding();

        participantType = ConferenceParticipantType.NORMAL;
        videoState = MediaState.STOPPED;
        // participantType was set to NORMAL just above, so this picks STARTED. Audio starts
        // STARTED and video STOPPED.
        audioState = (ConferenceParticipantType.LISTENER.equals(participantType)) ? MediaState.STOPPED : MediaState.STARTED;
    }

    /**
     * The participant and id go into the Conference built at field initialisation, which already
     * holds a reference back to this object.
     */
    public ConferenceInformation(Participant participant, String conferenceId) {
        this();

        mConference.updateParticipant(participant);
        mConference.setConferenceId(conferenceId);
    }

    public ParticipantPosition getPosition(Participant user) {
        return getPosition(user.getId());
    }

    public ParticipantPosition getPosition(String id) {
        // A missing id and an id mapped to null both give a fresh (0, 0) position. Repeated calls
        // for an unknown id return distinct objects, so changing one has no effect on the map.
        ParticipantPosition position = mPositions.get(id);
        if (null == position) {
            position = new ParticipantPosition(0, 0);
        }

        return position;
    }

    public void setPosition(Participant user, ParticipantPosition position) {
        setPosition(user.getId(), position);
    }

    public void setPosition(String id, ParticipantPosition position) {
        mPositions.put(id, position);
    }

    public Conference getConference() {
        return mConference;
    }

    public void setConference(Conference conference) {
        mConference = conference;
    }

    /**
     * Clears the lists of the current Conference in place, so any caller holding those lists sees
     * them empty.
     */
    void clean() {
        mPositions.clear();
        mConference.getParticipants().clear();
        mConference.getMixers().clear();
    }

    public List<Participant> getParticipants() {
        return getConference().getParticipants();
    }

    public void setConferenceType(LocalConferenceType conferenceType) {
        mConferenceType = conferenceType;
    }

    public LocalConferenceType getConferenceType() {
        return mConferenceType;
    }

    @Deprecated
    public Map<String, String> getParticipantIdsCached() {
        return participantIdsCached;
    }

    @Deprecated
    public List<Participant> getLastInvitationReceived() {
        return mLastInvitationReceived;
    }

    @Override
    public String toString() {
        return "ConferenceInformation{" +
                "Conference='" + mConference + '\'' +
                '}';
    }

    public void setConferenceState(ConferenceStatus state) {
        this.state = state;
    }

    public ConferenceStatus getConferenceState() {
        return state;
    }

    public void setRequestedOwnVideo(boolean own) {
        Log.d(TAG, "setRequestedOwnVideo: " + own);
        mOwnVideoStarted = own;
    }

    public boolean isOwnVideoStarted() {
        Log.d(TAG, "isOwnVideoStarted: " + mOwnVideoStarted);
        return mOwnVideoStarted;
    }

    public void setConferenceParticipantType(ConferenceParticipantType type) {
        participantType = type;
    }

    public ConferenceParticipantType getConferenceParticipantType() {
        return participantType;
    }

    public boolean isBroadcaster() {
        return ConferenceParticipantType.BROADCASTER.equals(participantType);
    }

    public boolean isListener() {
        return ConferenceParticipantType.LISTENER.equals(participantType);
    }

    public void setScreenShareOn(boolean screenShareOn) {
        mOwnScreenShareStarted = screenShareOn;
    }

    public boolean isScreenShareOn() {
        return mOwnScreenShareStarted;
    }

    void setVideoState(MediaState videoState) {
        this.videoState = videoState;
    }

    void setAudioState(MediaState audioState) {
        this.audioState = audioState;
    }

    public VideoForwarding getVideoForwarding() {
        return videoForwardingStrategyParameters;
    }

    /**
     * A null list is ignored. Otherwise each participant's external id is recorded before the
     * whole list is handed to the Conference for merging.
     */
    public void participantsToConferenceParticipants(List<RestParticipant> restParticipants) {
        if (null != restParticipants) {
            Map<String, String> participantIdsCached = getParticipantIdsCached();
            for (RestParticipant participant : restParticipants) {
                participantIdsCached.put(participant.getExternalId(), participant.getExternalId());
            }
            getConference().updateRestParticipants(restParticipants);
        }
    }

    public void setTelecomMode(boolean telecomMode) {
        this.telecomMode = telecomMode;
    }

    public boolean isTelecomMode() {
        return this.telecomMode;
    }

    public MediaState getVideoState() {
        return videoState;
    }

    public MediaState getAudioState() {
        return audioState;
    }

    public void setConferenceAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Without a token every ConferencePermission value is granted, in a new mutable set. With a
     * token the set comes from the token body.
     */
    public Set<ConferencePermission> getConferencePermissions() {
        if (null != accessToken) {
            return accessToken.getBody().getAuthorities();

        }

        return new HashSet<>(Arrays.asList(ConferencePermission.values()));
    }

    /**
     * Returns null while the HTTP layer is uninitialised or when client or Retrofit creation
     * fails. A failed step is retried on the next call because its field stays null.
     */
    @SuppressWarnings("unchecked")
    <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS getService(CalvofenHttp http, Class<RETROFIT_SERVICE_KLASS> klass) {
        //undefined when the http layer is not initialized
        if (!http.isInitialized()) {
            Log.d(TAG, "get service returning null = http layer not ready");
            return null;
        }

        //set the http client to the one that was computed for the given conference
        if (null == client) {
            // The lambda reads the accessToken field each time it runs instead of capturing the
            // token present now. It yields null when no token is set.
            client = http.createClient(() -> Opt.of(accessToken)
                    .then(AccessToken::getTokenString)
                    .orNull());
            if (null == client) {
                Log.d(TAG, "get service returning null = no client defined");
                return null;
            }
        }

        //set the retrofit instances configured with the http client
        if (null == retrofits) {
            retrofits = http.createClientRetrofits(client);
            if (null == retrofits) {
                Log.d(TAG, "get service returning null = no retrofit instances valid");
                return null;
            }
            //add the obvious services
            services.put(IRestApiTelemetry.class, retrofits.telemetry.create(IRestApiTelemetry.class));
        }

        // A key mapped to null falls through and the service is created again and stored.
        if (services.containsKey(klass)) {
            Object service = services.get(klass);
            if (null != service)
                return (RETROFIT_SERVICE_KLASS) service;
        }

        // Every interface other than telemetry is created on the restapi Retrofit instance. It is
        // cached by class, so later calls return the same object.
        Object result = retrofits.restapi.create(klass);
        services.put(klass, result);
        return (RETROFIT_SERVICE_KLASS) result;
    }
}
