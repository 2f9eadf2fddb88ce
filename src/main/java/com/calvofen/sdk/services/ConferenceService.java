package com.calvofen.sdk.services;

import android.content.Context;
import android.util.Log;

import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.List;

/**
 * The conferences of the session: which one is current, its information and its participants.
 * Service accessible through CalvofenSDK.conference()
 */
public class ConferenceService extends AbstractCalvofenService {
    private static final String TAG = ConferenceService.class.getSimpleName();

    /**
     * Settings given to each conference joined.
     */
    public static class Configurations {
        public boolean telecomMode = false;
    }

    public final Configurations ConferenceConfigurations = new Configurations();

    private final long timeoutMs;
    private final SessionService sessionService;
    private final MediaDeviceService mediaDeviceService;
    private final AudioService audioService;
    private volatile String currentConferenceId;
    private volatile boolean inConference = false;

    /**
     * @param timeoutMs how long a conference may wait for the other participants, -1 for ever
     */
    public ConferenceService(SdkEnvironmentHolder holder,
                             long timeoutMs,
                             SessionService sessionService,
                             MediaDeviceService mediaDeviceService,
                             AudioService audioService) {
        super(holder);
        this.timeoutMs = timeoutMs;
        this.sessionService = sessionService;
        this.mediaDeviceService = mediaDeviceService;
        this.audioService = audioService;
    }

    public Context getContext() {
        return context;
    }

    public boolean isInConference() {
        return inConference;
    }

    void setIsInConference(boolean inConference) {
        this.inConference = inConference;
    }

    /**
     * In a conference that is the current one.
     */
    public boolean isLive() {
        return isInConference() && null != getCurrentConference();
    }

    boolean isSDK() {
        return true;
    }

    /**
     * Null while there is no current conference.
     */
    public String getConferenceId() {
        return currentConferenceId;
    }

    public ConferenceInformation getCurrentConference() {
        String conferenceId = currentConferenceId;
        return null == conferenceId ? null : getConferenceInformation(conferenceId);
    }

    public Conference getConference() {
        return Opt.of(getCurrentConference()).then(ConferenceInformation::getConference).orNull();
    }

    /**
     * The conference's information, made on first use; null for a null id.
     */
    public ConferenceInformation getConferenceInformation(String conferenceId) {
        return null == conferenceId ? null : getConferenceInformationHolder().getInformation(conferenceId);
    }

    /**
     * The current conference stays while it is being joined or is joined, unless it is the given
     * one.
     */
    void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation information) {
        ConferenceInformation current = getCurrentConference();
        if (null != current && current != information
                && (ConferenceStatus.JOINING.equals(current.getConferenceState())
                || ConferenceStatus.JOINED.equals(current.getConferenceState()))) {
            Log.d(TAG, "setCurrentConferenceIfNotInPreviousConference: still in " + currentConferenceId);
            return;
        }
        currentConferenceId = information.getConference().getId();
    }

    ConferenceInformation createOrSetConferenceWithParams(CreateConferenceResult result) {
        return createOrSetConferenceWithParams(result.conferenceId, result.conferenceAlias, null);
    }

    /**
     * The conference's information with the alias and the conference access token given (null
     * keeps the one it has).
     */
    ConferenceInformation createOrSetConferenceWithParams(String conferenceId, String conferenceAlias, String accessToken) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        if (null != conferenceAlias) information.getConference().setConferenceAlias(conferenceAlias);
        if (null != accessToken) information.setConferenceAccessToken(new AccessToken(accessToken));
        return information;
    }

    /**
     * A participant of the current conference, matched case-insensitively; null when unknown.
     */
    public Participant findParticipantById(String participantId) {
        Conference conference = getConference();
        return null == conference || null == participantId ? null
                : ConferenceUtils.findUserById(participantId, conference.getParticipants());
    }

    /**
     * Sets the status of a participant of the current conference, which gets it when unknown;
     * null without a current conference.
     */
    Participant updateConferenceParticipants(String participantId, ConferenceParticipantStatus status) {
        Conference conference = getConference();
        if (null == conference) return null;
        Participant participant = findParticipantById(participantId);
        if (null == participant) {
            participant = new Participant(participantId, new ParticipantInfo());
            conference.updateParticipant(participant);
        }
        participant.updateStatus(status);
        return participant;
    }

    public boolean isVideoPossiblyEnabled(String participantId) {
        ConferenceInformation information = getCurrentConference();
        return null != information && information.getVideoForwarding().isVideoPossiblyEnabled(participantId);
    }

    /**
     * The media engine's alarms, or null without media.
     */
    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        MediaSDK media = mediaDeviceService.getMedia();
        return null == media ? null : media.getAlarmsStatus();
    }

    Promise<Boolean> createMediaAnswer(String participantId, OfferDescription offerDescription, List<OfferCandidate> candidates) {
        return Promise.reject(unavailable("createMediaAnswer"));
    }

    Promise<Conference> joinConferenceInternalPackage(ConferenceJoinOptions options, ConferenceInformation information) {
        return Promise.reject(unavailable("joinConferenceInternalPackage"));
    }

    Promise<Boolean> closeMedia() {
        return Promise.reject(unavailable("closeMedia"));
    }

    void joinLock() {
        throw unavailable("joinLock");
    }

    void joinUnlock() {
        throw unavailable("joinUnlock");
    }

    void sendTimeoutCallbacks() {
        throw unavailable("sendTimeoutCallbacks");
    }

    void removeTimeoutCallbacks() {
        throw unavailable("removeTimeoutCallbacks");
    }

    void postMediaStreamError(String error) {
        throw unavailable("postMediaStreamError");
    }

    /**
     * The conference flows (join, media negotiation, timeouts) are not in this build yet.
     */
    private UnsupportedOperationException unavailable(String member) {
        return new UnsupportedOperationException("ConferenceService." + member + " is not available yet");
    }
}
