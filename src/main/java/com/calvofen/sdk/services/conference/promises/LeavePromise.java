/*
 * Leaves the conference held by the shared conference information: it marks the state LEAVING,
 * closes local media, then sends the leave request to the server. Both outcomes clear pending
 * timeout callbacks and post a ConferenceStatusUpdatedEvent; success sets the state to LEFT and
 * resolves true, failure sets ERROR and rejects with the original error.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class LeavePromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    private static final String TAG = LeavePromise.class.getSimpleName();

    public LeavePromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiConferenceAccess hook, ConferenceInformation information, EventBus eventBus) {
        super(parent, deviceService, hook, information, eventBus);
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiConferenceAccess hook) {
        return new Promise<>((solver) -> {
            final ConferenceInformation information = getInformation();
            // Without conference information there is nothing to leave, so the caller gets
            // NotInConferenceException and no state changes.
            if (null == information) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            Conference conference = information.getConference();
            String conferenceId = information.getConference().getId();
            // LEAVING is set before media is closed, so any reader of the state sees the leave in
            // progress for the whole sequence.
            information.setConferenceState(ConferenceStatus.LEAVING);

            log("Attempting to leave mConference with mConference id " + conferenceId);
            // The leave call is built here with the id read above, but it is handed to
            // HttpHelper.promise only after closeMedia succeeds; a closeMedia failure goes
            // straight to the error branch.
            Call restCall = hook.leave(conferenceId, new IRestApiConferenceAccess.LeaveBody());

            closeMedia()
                    .then((ThenPromise<Boolean, HttpHelper.HttpAnswer>) result -> {
                        return HttpHelper.promise(restCall, ServerErrorOrigin.LEAVE);
                    })
                    .then((result, solver1) -> {
                        // Logs the HTTP status, for example 200, or 0 when the answer or its
                        // response is missing.
                        Log.d("ConferenceService", "Conference left successfully " + Opt.of(result).then(answer -> answer.response).then(Response::code).or(0));
                        // Timeout callbacks are removed on both branches so none fires after the
                        // leave has finished or failed.
                        removeTimeoutCallbacks();
                        information.setConferenceState(ConferenceStatus.LEFT);
                        getEventBus().post(new ConferenceStatusUpdatedEvent(conference, conference.getState()));
                        solver.resolve(true);
                    })
                    .error(e -> {
                        Log.d(TAG, "Something went wrong while leaving the mConference");
                        removeTimeoutCallbacks();
                        information.setConferenceState(ConferenceStatus.ERROR);
                        getEventBus().post(new ConferenceStatusUpdatedEvent(conference, conference.getState()));
                        solver.reject(e);
                    });
        });
    }

}
