/*
 * Base for operations that build a Promise from a REST API object: the public createPromise
 * rejects with a not-initialized exception when no API object was given, and otherwise hands it to
 * the subclass's createPromise. Subclasses get a conference service, a media device service,
 * conference information and an event bus, all fixed at construction. Most protected helpers
 * simply forward to the parent ConferenceService, so that parent must be non-null before they are
 * used. Conference information falls back to the parent's current conference when none was passed
 * in.
 */
package com.calvofen.sdk.services;

import android.text.TextUtils;
import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitiliazedException;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * PROMISE_RETURN_TYPE is what the returned promise resolves with; API_REST_CALL is the REST API
 * object given to the subclass hook.
 */
public abstract class AbstractPromiseable<PROMISE_RETURN_TYPE, API_REST_CALL> {

    private final API_REST_CALL provider;

    private final ConferenceInformation information;

    private final EventBus eventBus;

    /**
     * Not final, but only the constructor assigns it; every forwarding helper below dereferences
     * it without a null check.
     */
    private ConferenceService parent;

    private MediaDeviceService mediaDeviceService;

    protected ConferenceService getParent() {
        return parent;
    }

    protected MediaDeviceService getMediaService() {
        return mediaDeviceService;
    }

    private API_REST_CALL getApiRestCall() {
        return provider;
    }

    protected ConferenceInformation getInformation() {
        // Information passed to the constructor wins; when it was null, the parent's current
        // conference is read on every call, so the result follows the parent as it changes
        // conference, and a null parent throws here.
        if (null != information) return information;
        return parent.getCurrentConference();
    }

    protected EventBus getEventBus() {
        return eventBus;
    }

    protected boolean isInConference() {
        return getParent().isInConference();
    }

    protected boolean hasMedia() {
        return getMediaService().hasMedia();
    }

    protected MediaSDK getMedia() {
        return getMediaService().getMedia();
    }

    protected AbstractPromiseable(ConferenceService parent,
                                  MediaDeviceService mediaDeviceService,
                                  API_REST_CALL rest,
                                  ConferenceInformation information,
                                  EventBus eventBus) {
        this.parent = parent;
        this.mediaDeviceService = mediaDeviceService;
        this.provider = rest;
        this.information = information;
        this.eventBus = eventBus;
    }

    /**
     * The null check runs up front, so the abstract createPromise(API_REST_CALL) only ever
     * receives a non-null API object from this path.
     */
    public Promise<PROMISE_RETURN_TYPE> createPromise() {
        API_REST_CALL provider = getApiRestCall();
        if (null == provider) {
            return Promise.reject(new CalvofenSDKNotInitiliazedException());
        }
        return createPromise(provider);
    }

    protected void log(String text) {
        // Null or empty text is skipped; the log tag is the simple name of the concrete subclass,
        // not of this base class.
        if (!TextUtils.isEmpty(text))
            Log.d(getClass().getSimpleName(), text);
    }

    protected void setIsInConference(boolean value) {
        getParent().setIsInConference(value);
    }

    protected Promise<Boolean> createMediaAnswer(final String conferenceId,
                                                 final OfferDescription offerDescription,
                                                 final List<OfferCandidate> iceCandidates) {
        return getParent().createMediaAnswer(conferenceId, offerDescription, iceCandidates);
    }

    protected boolean isSDK() {
        return getParent().isSDK();
    }

    protected Participant updateConferenceParticipants(String participantId, ConferenceParticipantStatus status) {
        return getParent().updateConferenceParticipants(participantId, status);
    }

    protected Promise<Boolean> closeMedia() {
        return getParent().closeMedia();
    }

    protected void removeTimeoutCallbacks() {
        getParent().removeTimeoutCallbacks();
    }

    protected void sendTimeoutCallbacks() {
        getParent().sendTimeoutCallbacks();
    }

    protected ConferenceInformation createOrSetConferenceWithParams(CreateConferenceResult conference) {
        return getParent().createOrSetConferenceWithParams(conference);
    }

    protected ConferenceInformation createOrSetConferenceWithParams(String conferenceId,
                                                                    String conferenceAlias,
                                                                    String conferenceUrl) {
        return getParent().createOrSetConferenceWithParams(conferenceId, conferenceAlias, conferenceUrl);
    }

    protected ConferenceInformation getConferenceInformation(String conferenceId) {
        return getParent().getConferenceInformation(conferenceId);
    }

    protected void joinLock() {
        getParent().joinLock();
    }

    protected void joinUnlock() {
        getParent().joinUnlock();
    }

    protected Promise<Conference> joinConference(ConferenceJoinOptions conferenceOptions, ConferenceInformation information) {
        return getParent().joinConferenceInternalPackage(conferenceOptions, information);
    }

    protected void postMediaStreamError(String error) {
        getParent().postMediaStreamError(error);
    }

    protected void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation conferenceInformation) {
        getParent().setCurrentConferenceIfNotInPreviousConference(conferenceInformation);
    }

    protected boolean is200(Response response) {
        // A null response maps to 0 through Opt, so it counts as not 200 instead of throwing; only
        // exactly 200 passes, so 201 or 204 also return false.
        int code = Opt.of(response)
                .then(Response::code)
                .or(0);
        return 200 == code;
    }

    /**
     * Subclass hook that builds the actual request promise from the non-null API object checked by
     * the public createPromise.
     */
    protected abstract Promise<PROMISE_RETURN_TYPE> createPromise(API_REST_CALL raw_restapi);
}
