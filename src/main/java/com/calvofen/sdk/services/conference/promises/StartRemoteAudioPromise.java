/*
 * Asks the server to start the audio of a given remote participant and builds the local media
 * answer from the server's reply, resolving true. It needs conference information and an active
 * conference, and refuses Dolby Voice conferences.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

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

public class StartRemoteAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private static final String TAG = StartRemoteAudioPromise.class.getSimpleName();

    private final ConferenceInformationHolder conferenceInformationHolder;

    /**
     * The participant whose audio is requested; only its id is sent.
     */
    private final Participant participant;

    public StartRemoteAudioPromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiAudioVideo hook, ConferenceInformation information, EventBus eventBus, ConferenceInformationHolder conferenceInformationHolder, Participant participant) {
        super(parent, deviceService, hook, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiAudioVideo hook) {
        return new Promise<>((solver) -> {
            final ConferenceInformation information = getInformation();
            // A missing information object and the parent reporting no conference both reject with
            // NotInConferenceException.
            if (null == information || !getParent().isInConference()) {
                Log.d(TAG, "start remote audio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Dolby Voice conferences reject with their own exception before any request is made.
            if (information.getConference().isDolbyVoice()) {
                Log.d(TAG, "startAudio: in dolby voice conference");
                Promise.reject(solver, new InDolbyVoiceConferenceException());
                return;
            }

            // ask the server to start the audio of this participant
            HttpHelper.promise(hook.startMedia(information.getConference().getId(), participant.getId(), new IRestApiAudioVideo.MediaBody(false, true)), ServerErrorOrigin.START_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                                MediaResponse restAnswer = (MediaResponse) result.object;
                                // build the local media answer from the server's description
                                return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                            }
                    ).then(result -> {
                        // Resolves true whatever Boolean the media answer produced; unlike
                        // starting one's own audio, no media state is tracked here.
                        solver.resolve(true);
                    }).error(solver::reject);
        });
    }
}
