/*
 * Asks the server to start video for one given remote participant in the current conference and
 * resolves true once the server's media answer has been applied. The promise body first checks
 * that conference information exists and that the parent service reports being in a conference.
 * Otherwise it rejects with NotInConferenceException before any request is made. The REST call,
 * its error mapping and the answer handling are chained through HttpHelper and the base class's
 * createMediaAnswer, and any failure along that chain rejects the caller's solver.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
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

public class StartRemoteVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    @NonNull
    private static final String TAG = StartRemoteVideoPromise.class.getSimpleName();
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;

    /**
     * Target of the request: only its id is sent, paired with the current conference id.
     */
    @NonNull
    private final Participant participant;

    public StartRemoteVideoPromise(@NonNull ConferenceService conferenceService,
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
                Log.d(TAG, "stopVideo: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // The media body flags (true, false) are the same ones the stop-video request sends,
            // and START_VIDEO tags server errors for this operation.
            HttpHelper.promise(service.startMedia(information.getConference().getId(),
                    participant.getId(), new IRestApiAudioVideo.MediaBody(true, false)), ServerErrorOrigin.START_VIDEO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Object>) result -> {
                            // The answer object is cast to MediaResponse without a check. Its
                            // participant id, description and candidates go to createMediaAnswer,
                            // whose promise result the next step waits for.
                            MediaResponse restAnswer = (MediaResponse) result.object;
                            return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                        })
                    .then(item -> {
                        // The value produced by the media answer is ignored, so success resolves
                        // true. Any failure from the request, the cast or the answer goes to
                        // solver.reject with its own error.
                        solver.resolve(true);
                    })
                    .error(solver::reject);

        });
    }
}
