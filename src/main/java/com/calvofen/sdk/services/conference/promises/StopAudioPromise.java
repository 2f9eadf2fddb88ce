/*
 * Stops the local audio of the current participant. The engine's audio is stopped first, then the
 * audio state moves to STOPPING and the server is asked to stop media; once its media answer is
 * applied, the state becomes STOPPED. Only a STARTED audio state can be stopped, and missing
 * media, a missing conference or any other state rejects before anything changes. Each failure
 * path publishes STOPPED through ConferenceInformationHolder and tries the engine stop again
 * before rejecting.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class StopAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private final static String TAG = StopAudioPromise.class.getSimpleName();
    /**
     * Used for every audio-state change so each one is posted on the event bus.
     */
    private final ConferenceInformationHolder conferenceInformationHolder;

    public StopAudioPromise(@NonNull ConferenceService conferenceService,
                            @NonNull MediaDeviceService mediaService,
                            @Nullable IRestApiAudioVideo api,
                            @Nullable ConferenceInformation information,
                            @NonNull EventBus eventBus,
                            @NonNull ConferenceInformationHolder conferenceInformationHolder) {
        super(conferenceService, mediaService, api, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo service) {

        return new Promise<>(solver -> {
            log("stoppping audio");
            MediaSDK media = getMedia();
            ConferenceInformation information = getInformation();

            if (null == media) {
                Log.d(TAG, "stopAudio: media is null");
                Promise.reject(solver, new MediaEngineException("media is null"));
                return;
            }

            if (null == information || !getParent().isInConference()) {
                Log.d(TAG, "stopAudio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Example: a second call while the first is in STOPPING fails here with
            // IllegalStateException instead of sending another request.
            if (!MediaState.STARTED.equals(information.getAudioState())) {
                log("stopping audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not stop audio, pending ?"));
                return;
            }

            // The engine is stopped before the state changes. If it throws, the state goes
            // straight from STARTED to STOPPED and no request is sent.
            try {
                media.stopAudio();
            } catch (MediaEngineException e) {
                error(e, information, media, solver);
                return;
            }
            conferenceInformationHolder.setAudioState(information, MediaState.STOPPING, getEventBus());
            // The participant id is the one read from preferences. The flag pair (false, true) is
            // the reverse of the (true, false) pair the video requests send, and STOP_AUDIO tags
            // server errors.
            HttpHelper.promise(service.stopMedia(information.getConference().getId(), CalvofenPreferences.id(),
                    new IRestApiAudioVideo.MediaBody(false, true)), ServerErrorOrigin.STOP_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                        MediaResponse restAnswer = (MediaResponse) result.object;
                        return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                    })
                    .then(item -> {
                        // item is the Boolean from createMediaAnswer and is passed to the caller
                        // once STOPPED is published.
                        conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());
                        solver.resolve(item);
                    })
                    .error((throwable) -> {
                        error(throwable, information, media, solver);
                    });
        });
    }

    /**
     * Reached both when the first engine stop throws and when the request or answer fails. The
     * second stopAudio call may throw too, but that is only printed, so the rejection with the
     * original error still happens.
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
