/*
 * Fetches a conference's status over REST using the id of the ConferenceInformation this
 * promiseable was built with. A successful non-null result has its participants logged and is
 * posted on the EventBus before the promise resolves. Failures are mapped by the parent service's
 * handleError, posted as a GetConferenceStatusErrorEvent and rejected as an exception wrapping
 * both the event and the cause.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.GetConferenceStatusErrorEvent;
import com.calvofen.sdk.events.promises.PromiseGetConferenceStatusErrorEventException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GetConferenceStatusPromiseable extends AbstractPromiseable<ConferenceStatusResult, IRestApiOutConference> {
    public GetConferenceStatusPromiseable(ConferenceService parent,
                                          MediaDeviceService mediaDeviceService,
                                          IRestApiOutConference service,
                                          ConferenceInformation information,
                                          EventBus eventBus) {
        super(parent, mediaDeviceService, service, information, eventBus);
    }

    @Override
    protected Promise<ConferenceStatusResult> createPromise(IRestApiOutConference service) {
        return new Promise<ConferenceStatusResult>(solver -> {
            // A missing information, conference or id each collapse to an empty string, so the
            // request is still sent with "".
            String id = Opt.of(getInformation()).then(ConferenceInformation::getConference).then(Conference::getId).or("");
            HttpHelper.promise(service.conferenceStatus(id), ServerErrorOrigin.CONFERENCE_STATUS)
                    .then(result -> {
                        // The resolved value may be null when the answer carries no object; no
                        // event is posted then.
                        ConferenceStatusResult conferenceStatusResult = Opt.of(result)
                                .then(answer -> answer.object)
                                .orNull();
                        if (null != conferenceStatusResult) {
                            // An absent user list becomes empty, so the loop only logs.
                            List<Participant> participants = Opt.of(conferenceStatusResult)
                                    .then(ConferenceStatusResult::getConferenceUsers)
                                    .or(new ArrayList<>());
                            for (Participant value : participants) {
                                log(value.getId() + " / " + value.getStatus());
                            }
                            getEventBus().post(conferenceStatusResult);
                        }
                        // Resolves even when the result is null, so callers must handle a null
                        // status.
                        solver.resolve(conferenceStatusResult);
                    }).error(e -> {
                try {
                    // The event is posted before rejecting, so bus listeners learn of the failure
                    // whether or not the promise caller handles it.
                    GetConferenceStatusErrorEvent event = new GetConferenceStatusErrorEvent(getParent().handleError(e));
                    getEventBus().post(event);
                    // Thrown and caught at once so the rejection carries a typed exception with
                    // both the posted event and the original error.
                    throw new PromiseGetConferenceStatusErrorEventException(event, e);
                } catch (PromiseGetConferenceStatusErrorEventException exception) {
                    solver.reject(exception);
                }
            });
        });
    }
}
