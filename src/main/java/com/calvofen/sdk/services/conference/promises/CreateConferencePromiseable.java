/*
 * Creates a conference through the REST conference-access service. It opens the session socket
 * first when it is closed, and posts CREATING, then CREATED or ERROR, status events. Parameters
 * default to an empty ParamsHolder with the H264 codec unless the caller already chose a codec. On
 * success internalCreate stores the server's result in a ConferenceInformation before resolving.
 * createConferencePromise turns the raw CreateConferenceResult into the Conference model looked up
 * by the returned id.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.CreateConferenceParams;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.video.VideoCodecs;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

public class CreateConferencePromiseable extends AbstractPromiseable<CreateConferenceResult, IRestApiConferenceAccess> {
    private ParamsHolder params = new ParamsHolder();
    private String conferenceAlias;
    private MetadataHolder metadata;
    private SessionService sessionService;

    public CreateConferencePromiseable(ConferenceService parent,
                                       MediaDeviceService mediaDeviceService,
                                       SessionService sessionService,
                                       IRestApiConferenceAccess service,
                                       ConferenceInformation information,
                                       EventBus eventBus,
                                       String conferenceAlias,
                                       MetadataHolder metadataHolder,
                                       ParamsHolder params) {
        super(parent, mediaDeviceService, service, information, eventBus);
        this.conferenceAlias = conferenceAlias;
        this.metadata = metadataHolder;
        // A null params argument is replaced by an empty holder, so the codec check below always
        // has something to build.
        this.params = Opt.of(params).or(new ParamsHolder());
        this.sessionService = sessionService;

        // The codec is only filled in when the built parameter map has no "videoCodec" key, so a
        // caller's choice is kept.
        if(!this.params.build().containsKey("videoCodec")){
            this.params.setVideoCodec(VideoCodecs.H264.codec);
        }
    }

    public Promise<Conference> createConferencePromise() {
        return new Promise<Conference>(solver -> {
            createPromise()
                    .then((CreateConferenceResult conferenceResult) -> {
                        // Looked up by the id the server returned, not by the alias, because the
                        // alias may differ from the real conference id.
                        ConferenceInformation info =
                                getConferenceInformation(conferenceResult.conferenceId);
                        solver.resolve(info.getConference());
                    }).error(solver::reject);
        });
    }

    @Override
    protected Promise<CreateConferenceResult> createPromise(IRestApiConferenceAccess service) {
        Promise<CreateConferenceResult> promise;
        promise = new Promise<CreateConferenceResult>(solver -> {
            // Posted with the alias alone, since no conference id exists yet.
            getEventBus().post(new ConferenceStatusUpdatedEvent(conferenceAlias, ConferenceStatus.CREATING));
            log("Attempting to create conference alias:=" + conferenceAlias);
            CreateConferenceParams createConferenceParams = new CreateConferenceParams()
                    .setMetadataHolder(metadata)
                    .setParamsHolder(params);
            // Without an alias the request carries none and the server response supplies both id
            // and alias.
            if (null != conferenceAlias) {
                createConferenceParams.setConferenceAlias(conferenceAlias);
            }
            internalCreate(createConferenceParams, solver, service);
        });

        // With the socket closed, the returned promise opens the session first and then continues
        // with the creation promise. Its result or error is passed to the caller. A failed open
        // rejects without sending the create request.
        if (!sessionService.isSocketOpen()) {
            return new Promise<CreateConferenceResult>(solver -> {
                CalvofenSDK.session().open()
                        .then((ThenPromise<Boolean, CreateConferenceResult>) ignored -> promise)
                        .then((ThenVoid<CreateConferenceResult>) solver::resolve)
                        .error(solver::reject);

            });
        } else {
            return promise;
        }
    }

    private void internalCreate(CreateConferenceParams createConferenceParams,
                                Solver<CreateConferenceResult> solver,
                                IRestApiConferenceAccess call) {

        // The callback gets either a throwable or a response result. The two branches handle
        // failure and success.
        HttpHelper.enqueue(call.create(createConferenceParams), (response, conferenceResult, throwable) -> {
            if (null != throwable) {
                throwable.printStackTrace();
                ConferenceStatusUpdatedEvent event =
                        new ConferenceStatusUpdatedEvent(createConferenceParams.conferenceAlias, ConferenceStatus.ERROR);
                // On failure the conference flag is cleared and media closed before the ERROR
                // event is posted and the mapped error rejects. If closing media fails, that error
                // rejects instead and no ERROR event is posted.
                setIsInConference(false);
                closeMedia()
                        .then(aVoid -> {
                            getEventBus().post(event);
                            log("Error while create conference : creation process part");
                            Throwable error = HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.CREATE);
                            solver.reject(error);
                        })
                        .error(solver::reject);
            } else {
                // Creates or updates the ConferenceInformation from the server result. The state
                // and type are then set on it before the status event reads conference.getState().
                ConferenceInformation information = createOrSetConferenceWithParams(conferenceResult);

                information.setConferenceState(ConferenceStatus.CREATED);
                information.setConferenceType(LocalConferenceType.CONFERENCE);

                Conference conference = information.getConference();

                getEventBus().post(new ConferenceStatusUpdatedEvent(conference, conference.getState()));

                log("internalCreate onNext: join with := " + conferenceResult.conferenceId + " " + conferenceResult.conferenceAlias);

                // The id is written after the status event is posted and before resolve. Listeners
                // of the event run before this assignment, while createConferencePromise's lookup
                // runs after it.
                information.getConference().setConferenceId(conferenceResult.conferenceId);

                log("now conference is " + information.getConference().getId());

                solver.resolve(conferenceResult);
            }
        });
    }
}
