/*
 * Asks the server to stop video for one given remote participant in the current conference and
 * resolves true after the server's media answer has been applied. It rejects with
 * NotInConferenceException when conference information is missing or the parent service is not in
 * a conference. Otherwise it only makes the REST call and passes the answer to createMediaAnswer.
 * No local media or video state is changed, and failures go straight to the solver.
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

public class StopRemoteVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    @NonNull
    private static final String TAG = StopRemoteVideoPromise.class.getSimpleName();
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;

    /**
     * Only its id is sent, together with the current conference id.
     */
    @NonNull
    private final Participant participant;

    public StopRemoteVideoPromise(@NonNull ConferenceService conferenceService,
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

            // The video flag pair (true, false) is the same one the start remote video request
            // sends, with STOP_VIDEO tagging server errors. The difference lies in calling
            // stopMedia instead of startMedia.
            HttpHelper.promise(service.stopMedia(information.getConference().getId(), participant.getId(),
                    new IRestApiAudioVideo.MediaBody(true, false)), ServerErrorOrigin.STOP_VIDEO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Object>) result -> {
                            // Unchecked cast to MediaResponse; the participant id, description and
                            // candidates go to createMediaAnswer.
                            MediaResponse restAnswer = (MediaResponse) result.object;
                            return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                        })
                    .then(item -> {
                        // The answer's value is not used, so completion resolves true. Any failure
                        // from the request, the cast or the answer rejects with that error.
                        solver.resolve(true);
                    })
                    .error(solver::reject);

        });
    }
}
