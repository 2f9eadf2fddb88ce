/*
 * Requests a replay of a recorded conference from a given offset and then joins the replay as a
 * listener. The server answers with a new conference id and alias; the information for that id is
 * filled in as a REPLAY conference with LISTENER participant type, given the owner token when
 * protected, set as current and passed to joinConference. A failed or incomplete answer rejects
 * with an error tagged with the CREATE origin.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class ReplayPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {

    private static final String TAG = ReplayPromise.class.getSimpleName();

    private final String conferenceId;

    /**
     * Sent unchanged in the replay request body.
     */
    private final long offset;

    public ReplayPromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiConferenceAccess hook, ConferenceInformation information, EventBus eventBus, String conferenceId, long offset) {
        super(parent, deviceService, hook, information, eventBus);
        this.conferenceId = conferenceId;
        this.offset = offset;
    }

    @Override
    protected Promise<Conference> createPromise(IRestApiConferenceAccess hook) {
        return new Promise<>((solver) -> {
            // Information for the requested id is looked up only so it can be printed in the
            // success log.
            ConferenceInformation conferenceInformation = getConferenceInformation(conferenceId);

            HttpHelper.enqueue(hook.replay(conferenceId, new SdkConferenceReplayBody(offset)), (response, answer, throwable) -> {
                // Success needs all three: no throwable, a non-null answer and a non-null
                // conference id in it; for example an answer with no conferenceId goes to the
                // error branch.
                if (null == throwable && null != answer && null != answer.conferenceId) {
                    Log.d(TAG, "Success server answer for replaying mConference with id: " + conferenceId + "at offset: " + offset + " given := " + answer.conferenceId + " " + answer.conferenceAlias + " " + conferenceInformation);

                    // Looks up information by the id returned by the server, not the requested
                    // one, and updates its conference model with that id and alias.
                    ConferenceInformation replayInfo = getConferenceInformation(answer.conferenceId);
                    replayInfo.getConference().setConferenceId(answer.conferenceId).setConferenceAlias(answer.conferenceAlias);
                    replayInfo.setConferenceParticipantType(ConferenceParticipantType.LISTENER);
                    replayInfo.setConferenceType(LocalConferenceType.REPLAY);

                    ConferenceJoinOptions options = new ConferenceJoinOptions
                            .Builder(replayInfo.getConference())
                            .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                            .setConstraints(new Constraints(false))
                            .build();

                    // join the replay as a listener through the regular join flow
                    if (answer.isProtected) {
                        // The owner token from the answer becomes the access token of the replay
                        // information only when the replay is protected.
                        replayInfo.setConferenceAccessToken(new AccessToken(answer.ownerToken));
                    }
                    setCurrentConferenceIfNotInPreviousConference(replayInfo);
                    // Resolves with the promise returned by joinConference, after the replay
                    // information has gone through setCurrentConferenceIfNotInPreviousConference.
                    solver.resolve(joinConference(options, replayInfo));
                } else {
                    Throwable current = throwable;
                    if (null == current) {
                        // An answer with no throwable but missing data is turned into an
                        // IllegalStateException so the error helper always has a cause to convert.
                        current = new IllegalStateException("invalid object received in replay promise");
                    }

                    log("Error while replay conference : creation process part");
                    solver.reject(HttpHelper.manageThrowableOrServerError(current, ServerErrorOrigin.CREATE));
                }
            });
        });
    }
}
