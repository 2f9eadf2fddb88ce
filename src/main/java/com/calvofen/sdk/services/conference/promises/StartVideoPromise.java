/*
 * Starts the local camera video for the current session's participant. It checks the engine,
 * camera permission, conference information, video state and participant type, picks the front or
 * back camera name, starts the engine's video, then asks the server to start media and applies its
 * answer. The video state kept in ConferenceInformation is changed only through
 * ConferenceInformationHolder with the event bus. It moves from STOPPED to STARTING to STARTED and
 * falls back to STOPPED on refusal, failure or abort. The requestedOwnVideo flag follows the same
 * path: it is set together with STARTING and cleared whenever the state returns to STOPPED here.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.PromisePermissionRefusedEventException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.Validate;

import org.greenrobot.eventbus.EventBus;

public class StartVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private final static String TAG = StartVideoPromise.class.getSimpleName();
    /**
     * Chooses which camera name is used. It is also stored as the camera context's default, even
     * when the start is later rejected.
     */
    private final boolean isDefaultFrontFacing;
    /**
     * Routes every video-state change so each one is posted on the event bus.
     */
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;

    public StartVideoPromise(@NonNull ConferenceService conferenceService,
                             @NonNull MediaDeviceService mediaService,
                             @Nullable IRestApiAudioVideo api,
                             @Nullable ConferenceInformation information,
                             @NonNull EventBus eventBus,
                             boolean isDefaultFrontFacing,
                             @NonNull ConferenceInformationHolder conferenceInformationHolder) {
        super(conferenceService, mediaService, api, information, eventBus);
        this.isDefaultFrontFacing = isDefaultFrontFacing;
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo service) {
        return new Promise<Boolean>(solver -> {
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            // The default camera is set before any check, so a rejected call still leaves this
            // preference in the camera context.
            CameraContext cameraContext = getMediaService().getCameraContext();
            cameraContext.setDefaultCameraFront(isDefaultFrontFacing);

            log("starting video");

            if (null == media) {
                Log.d(TAG, "startVideo: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            // Missing camera permission is reported three ways: a PermissionRefusedEvent on the
            // bus, a media stream error, and a rejection that carries the same event.
            if (!Validate.hasCameraPermissions(getParent().getContext())) {
                PermissionRefusedEvent permissionRefusedEvent = new PermissionRefusedEvent(PermissionRefusedEvent.Permission.CAMERA);
                getEventBus().post(permissionRefusedEvent);
                postMediaStreamError("No camera permission granted");
                Promise.reject(solver, new PromisePermissionRefusedEventException(permissionRefusedEvent));
                return;
            }

            if (null == information) {
                Log.d(TAG, "startVideo: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // Only STOPPED may start. STARTING, STARTED or any other state rejects, so two
            // overlapping calls cannot both proceed.
            if (!MediaState.STOPPED.equals(information.getVideoState())) {
                log("starting video failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start video, pending ?"));
                return;
            }

            // A listener is not an error: the promise resolves false and the state stays STOPPED.
            if (ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                Log.d(TAG, "startVideo: you are a listener, you can't start the video");
                solver.resolve(false);
                return;
            }

            // Camera names come from the camera context; a null name for the chosen side rejects
            // before any state change.
            String videoCapturer = (isDefaultFrontFacing? cameraContext.getFrontCameraName(): cameraContext.getBackCameraName());

            if (null == videoCapturer) {
                Promise.reject(solver, new MediaEngineException("DefaultCamera is null, invalid state"));
                return;
            }
            // STARTING and requestedOwnVideo are set before the engine call so the later state
            // check and the error path see a start in progress.
            conferenceInformationHolder.setVideoState(information, MediaState.STARTING, getEventBus());
            information.setRequestedOwnVideo(true);

            // Returns false when the engine cannot open the camera: the state goes back to
            // STOPPED and requestedOwnVideo to false, with a false result.
            if (media.startVideo(videoCapturer)) {
                // The conference id is read again through Opt, giving an empty id if the
                // information or conference is null. The participant id comes from the current
                // session, and START_VIDEO tags server errors.
                HttpHelper.promise(service.startMedia(Opt.of(getInformation())
                        .then(ConferenceInformation::getConference)
                        .then(Conference::getId)
                        .or(""), CalvofenSDK.session().getParticipantId(),
                        new IRestApiAudioVideo.MediaBody(true, false)), ServerErrorOrigin.START_VIDEO)
                        .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                            // The response is cast to MediaResponse and its answer fields are
                            // passed to createMediaAnswer, whose Boolean result becomes item.
                            MediaResponse restAnswer = (MediaResponse) result.object;
                            return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                        })
                        .then(item -> {
                            MediaState videoState = information.getVideoState();
                            // Either STARTING or STARTED counts as still wanted. For example, if a
                            // stop moved the state to STOPPING meanwhile, the call is aborted and
                            // the engine's video is stopped.
                            if (!videoState.equals(MediaState.STARTING) && !videoState.equals(MediaState.STARTED)) {
                                //the video state changed while the request was pending
                                error(new Throwable("Video start operation aborted"), information, media, solver);
                                return;
                            }
                            // item, the answer's Boolean, goes to the caller after STARTED is
                            // published.
                            conferenceInformationHolder.setVideoState(information, MediaState.STARTED, getEventBus());
                            solver.resolve(item);
                        })
                        .error((throwable) -> {
                            error(throwable, information, media, solver);
                        });
            } else {
                Log.d(TAG, "startVideo: unable to start the video, aborting");
                conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());
                information.setRequestedOwnVideo(false);
                solver.resolve(false);
            }
        });
    }

    /**
     * Shared cleanup for request failures and aborts: it publishes STOPPED, stops the engine's
     * video, clears requestedOwnVideo and rejects with the throwable it was given.
     */
    private void error(Throwable e, ConferenceInformation information, MediaSDK media, Solver<Boolean> solver) {
        conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());
        media.stopVideo();
        information.setRequestedOwnVideo(false);
        solver.reject(e);
    }
}
