/*
 * Asks the server to stop audio for one given remote participant and resolves true once the
 * server's media answer is applied. Before any request, it rejects when conference information is
 * missing or the parent service is not in a conference. It also rejects, with its own exception,
 * when the conference's voice-mode check returns true. No local media state is changed: only the
 * REST call and createMediaAnswer run, and any failure is handed straight to the solver.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.promises.InDolbyVoiceConferenceException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class StopRemoteAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private static final String TAG = StopRemoteAudioPromise.class.getSimpleName();
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    /**
     * Target of the request; only its id is sent.
     */
    private final Participant participant;

    public StopRemoteAudioPromise(@NonNull ConferenceService conferenceService,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @Nullable IRestApiAudioVideo api,
                                  @Nullable ConferenceInformation information,
                                  @NonNull EventBus eventBus,
                                  @NonNull ConferenceInformationHolder conferenceInformationHolder,
                                  @NonNull Participant participant) {
        super(conferenceService, mediaDeviceService, api, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo service) {

        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();

            if (null == information || !getParent().isInConference()) {
                Log.d(TAG, "stop remote audio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Conferences that pass this check reject with a dedicated exception, so no stop
            // request is made for them.
            if(information.getConference().isDolbyVoice()) {
                Log.d(TAG, "startAudio: in dolby voice conference");
                Promise.reject(solver, new InDolbyVoiceConferenceException());
                return;
            }

            // Uses the same audio flag pair (false, true) and STOP_AUDIO origin as the local audio
            // stop, but aimed at this participant's id.
            HttpHelper.promise(service.stopMedia(information.getConference().getId(), participant.getId(),
                    new IRestApiAudioVideo.MediaBody(false, true)), ServerErrorOrigin.STOP_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Object>) result -> {
                        // The response is cast to MediaResponse and its fields feed
                        // createMediaAnswer; the next step waits for that result.
                        MediaResponse restAnswer = (MediaResponse) result.object;
                        return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                    })
                    .then(item -> {
                        // The answer value is dropped and success resolves true. Request, cast or
                        // answer failures reject the solver with their own error.
                        solver.resolve(true);
                    })
                    .error(solver::reject);
        });
    }
}
