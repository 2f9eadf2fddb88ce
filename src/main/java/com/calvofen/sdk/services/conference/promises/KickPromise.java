/*
 * Asks the server to remove a participant from a conference and resolves true once the REST call
 * completes without a throwable.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class KickPromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    private final String TAG = KickPromise.class.getSimpleName();

    private final Participant participant;

    private final String conferenceId;

    public KickPromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiConferenceAccess hook, ConferenceInformation information, EventBus eventBus, String conferenceId, Participant participant) {
        super(parent, deviceService, hook, information, eventBus);
        this.participant = participant;
        this.conferenceId = conferenceId;
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiConferenceAccess hook) {
        return new Promise<>((solver) -> {
            // A null conference id means the caller is not in a conference, and the promise
            // rejects before any request is made.
            if (null == conferenceId) {
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
                return;
            }


            // The participant's id is read only when the promise body runs; the constructor does
            // not check the participant.
            HttpHelper.enqueue(hook.kick(conferenceId, participant.getId()), (response, answer, throwable) -> {
                if (null != throwable) {
                    // Transport or server failures are converted by HttpHelper with the KICK
                    // origin before rejecting.
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.KICK));
                } else {
                    // Any callback without a throwable counts as success; the answer object is not
                    // inspected.
                    solver.resolve(true);
                }
            });
        });
    }
}
