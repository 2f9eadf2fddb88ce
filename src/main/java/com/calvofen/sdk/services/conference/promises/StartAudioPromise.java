/*
 * Starts sending local audio in the current conference: it checks media and conference
 * information, moves the audio state from STOPPED to STARTING, starts the local audio track, tells
 * the server, and builds the media answer from the server's reply. The audio state lives in the
 * shared information and is changed only through the holder, which is given the event bus with
 * each change. Only if the state is still STARTING after the exchange does it become STARTED;
 * failures after STARTING go through error(), which returns the state to STOPPED and stops local
 * audio.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.exceptions.ConferencePermissionException;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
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

import org.greenrobot.eventbus.EventBus;

public class StartAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private static final String TAG = StartAudioPromise.class.getSimpleName();

    /**
     * Makes every audio state change in this class, each time given the information and the event
     * bus.
     */
    private final ConferenceInformationHolder conferenceInformationHolder;

    public StartAudioPromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiAudioVideo hook, ConferenceInformation information, EventBus eventBus, ConferenceInformationHolder conferenceInformationHolder) {
        super(parent, deviceService, hook, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiAudioVideo hook) {
        return new Promise<>((solver) -> {
            final ConferenceInformation information = getInformation();
            final MediaSDK media = getMedia();
            log("starting audio");
            if (null == media) {
                Log.d(TAG, "startAudio: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            if (null == information) {
                Log.d(TAG, "startAudio: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // Only a STOPPED state may start, so a second call made while the first is STARTING or
            // after STARTED is rejected rather than queued.
            if (!MediaState.STOPPED.equals(information.getAudioState())) {
                log("starting audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start audio, pending ?"));
                return;
            }

            // Listeners resolve false instead of rejecting, and their audio state stays STOPPED.
            if (ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                Log.d(TAG, "startAudio: you are a listener, you can't start the audio");
                solver.resolve(false);
                return;
            }

            // STARTING is set before the engine call so a later start call fails the STOPPED check
            // above, and so the check after the exchange can tell whether the state was changed
            // meanwhile.
            conferenceInformationHolder.setAudioState(information, MediaState.STARTING, getEventBus());
            try {
                media.startAudio();
            } catch (MediaEngineException e) {
                error(e, information, media, solver);
                return;
            }

            // let server know that we started our audio
            HttpHelper.promise(hook.startMedia(Opt.of(getInformation()).then(ConferenceInformation::getConference).then(Conference::getId).or(""),
                    CalvofenSDK.session().getParticipantId(), new IRestApiAudioVideo.MediaBody(false, true)), ServerErrorOrigin.START_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                                // The HTTP answer object is cast to MediaResponse, the reply type
                                // for a start media request.
                                MediaResponse restAnswer = (MediaResponse) result.object;
                                // build the local media answer from the server's description
                                return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                            }
                    ).then(result -> {
                        // did the information holder state changed in the meantime ?
                        if (!information.getAudioState().equals(MediaState.STARTING)) {
                            // If anything moved the state away from STARTING during the exchange,
                            // the start is treated as a SEND_AUDIO permission failure instead of
                            // being marked STARTED.
                            throw new ConferencePermissionException(ConferencePermission.SEND_AUDIO);
                        }
                        conferenceInformationHolder.setAudioState(information, MediaState.STARTED, getEventBus());
                        solver.resolve(result);
                    }).error(e -> error(e, information, media, solver));
        });

    }

    /**
     * Shared failure path: the state goes back to STOPPED first, a failure to stop the engine is
     * only printed, and the caller receives the original error.
     */
    private void error(Throwable e, ConferenceInformation information, MediaSDK media, Solver<Boolean> solver) {
        conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());
        try {
            media.stopAudio();
        } catch (MediaEngineException e1) {
            e1.printStackTrace();
        }
        solver.reject(e);
    }
}
