package com.calvofen.sdk.services;

import android.content.Context;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.events.restapi.ResumeConference;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.json.OfferCreated;
import com.calvofen.sdk.json.ParticipantAdded;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.ParticipantKicked;
import com.calvofen.sdk.json.ParticipantSwitched;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.Type;
import com.calvofen.sdk.media.stream.FakeMediaStream;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.promises.CreateConferencePromiseable;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatusPromiseable;
import com.calvofen.sdk.services.conference.promises.InvitePromise;
import com.calvofen.sdk.services.conference.promises.JoinPromise;
import com.calvofen.sdk.services.conference.promises.KickPromise;
import com.calvofen.sdk.services.conference.promises.LeavePromise;
import com.calvofen.sdk.services.conference.promises.ReplayPromise;
import com.calvofen.sdk.services.conference.promises.StartAudioPromise;
import com.calvofen.sdk.services.conference.promises.StartRemoteAudioPromise;
import com.calvofen.sdk.services.conference.promises.StartRemoteVideoPromise;
import com.calvofen.sdk.services.conference.promises.StartVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteVideoPromise;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The conferences of the session: creating, joining, listening to, leaving and replaying them,
 * inviting and kicking their participants (each through its promise); which one is current, its
 * information, its participants and its media.
 * Service accessible through CalvofenSDK.conference()
 * <p>
 * In order below: the operations an app calls (each builds its promise with the REST service of
 * the conference it is about, see serviceFor); the state; the steps the promises call (reached
 * through AbstractPromiseable); the websocket events about conferences, which the dispatcher posts
 * on the SDK's bus and which update the current conference's participants before the app's
 * subscribers on the main thread hear them; the conference's media.
 */
public class ConferenceService extends AbstractCalvofenService {
    private static final String TAG = ConferenceService.class.getSimpleName();

    /**
     * How long a join waits for another join's setup to end.
     */
    private static final long JOIN_LOCK_WAIT_MS = 5000;

    /**
     * How long the media engine may take to answer an offer.
     */
    private static final long ANSWER_WAIT_MS = 10000;

    /**
     * Settings given to each conference joined.
     */
    public static class Configurations {
        public boolean telecomMode = false;
    }

    public final Configurations ConferenceConfigurations = new Configurations();

    private final long timeoutMs;
    private final SessionService sessionService;
    private final MediaDeviceService mediaDeviceService;
    private final AudioService audioService;
    /**
     * Volatile, so a change made on one thread is seen by readers on others, such as the
     * main-thread event handlers below.
     */
    private volatile String currentConferenceId;
    private volatile boolean inConference = false;
    /**
     * Holds one permit, so at most one join's setup runs at a time. joinLock takes the permit and
     * joinUnlock gives it back.
     */
    private final Semaphore joinSemaphore = new Semaphore(1);
    /**
     * A single instance, so removeTimeoutCallbacks removes exactly what sendTimeoutCallbacks
     * posted.
     */
    private final Runnable timeoutCallback = this::onConferenceTimeout;
    /**
     * Between the media engine and the participants' streams while there is media.
     */
    private volatile FakeMediaStreamWrapper streams;

    /**
     * @param timeoutMs how long a conference may wait for the other participants, -1 for ever
     */
    public ConferenceService(SdkEnvironmentHolder holder,
                             long timeoutMs,
                             SessionService sessionService,
                             MediaDeviceService mediaDeviceService,
                             AudioService audioService) {
        super(holder);
        // Any value of 0 or less means no timeout, because sendTimeoutCallbacks posts only for
        // positive values.
        this.timeoutMs = timeoutMs;
        this.sessionService = sessionService;
        this.mediaDeviceService = mediaDeviceService;
        this.audioService = audioService;
        // The onEvent handlers below receive the bus's events from construction on.
        registerEventBus();
    }

    /*
     * Operations
     */

    /**
     * Creates a conference, or finds the one open under the alias; alias, metadata and params may
     * be null. Posts CREATING, then CREATED or ERROR.
     */
    public Promise<Conference> create(String conferenceAlias, MetadataHolder metadata, ParamsHolder params) {
        return new CreateConferencePromiseable(this, mediaDeviceService, sessionService,
                getService(IRestApiConferenceAccess.class), null, getEventBus(),
                conferenceAlias, metadata, params).createConferencePromise();
    }

    /**
     * Joins with the default options: a participant that sends its microphone when allowed to.
     */
    public Promise<Conference> join(String conferenceId) {
        // The default options are built from the conference's information, which is made on first
        // use when the id is unknown.
        return join(conferenceId, new ConferenceJoinOptions.Builder(getConferenceInformation(conferenceId).getConference()).build());
    }

    /**
     * Joins as the options say. Posts JOINED once the server's offers are answered, or ERROR with
     * the reason; a full conference rejects with ConferenceAtMaxCapacityError.
     */
    public Promise<Conference> join(String conferenceId, ConferenceJoinOptions options) {
        // Looked up once. The promise gets the REST service that carries this conference's access
        // token.
        ConferenceInformation information = getConferenceInformation(conferenceId);
        return new JoinPromise(this, audioService, sessionService, mediaDeviceService,
                serviceFor(information, IRestApiConferenceAccess.class), information, getEventBus(),
                conferenceId, options).createPromise();
    }

    /**
     * Joins as a listener, which receives the others' media and sends none.
     */
    public Promise<Conference> listen(String conferenceId) {
        // Constraints(false) turns the audio off, because a listener sends no media.
        return join(conferenceId, new ConferenceJoinOptions.Builder(getConferenceInformation(conferenceId).getConference())
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                .setConstraints(new Constraints(false))
                .build());
    }

    /**
     * Leaves the current conference: closes the media, tells the server, posts LEFT (or ERROR).
     * Rejects with NotInConferenceException without one. The conference is no longer current
     * either way.
     */
    public Promise<Boolean> leave() {
        // Captured now. forget later clears the current id only if this same conference is still
        // the current one.
        ConferenceInformation information = getCurrentConference();
        Promise<Boolean> leaving = new LeavePromise(this, mediaDeviceService,
                serviceFor(information, IRestApiConferenceAccess.class), information, getEventBus()).createPromise();
        // Wrapped so that forget runs on success and on failure alike, before the caller's
        // handlers see the outcome.
        return new Promise<>(solver -> leaving
                .then((ThenVoid<Boolean>) left -> {
                    forget(information);
                    solver.resolve(left);
                })
                .error(error -> {
                    forget(information);
                    solver.reject(error);
                }));
    }

    /**
     * Invites participants, named by their external id, to a conference; resolves with them,
     * marked IN_PROGRESS among the current conference's participants.
     */
    public Promise<List<Participant>> invite(String conferenceId, List<ParticipantInvited> participants) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        return new InvitePromise(this, mediaDeviceService, serviceFor(information, IRestApiConferenceAccess.class),
                information, getEventBus(), conferenceId, participants).createPromise();
    }

    /**
     * Removes a participant from the current conference.
     */
    public Promise<Boolean> kick(Participant participant) {
        // Works only in the current conference. Without one, information is null and the fallback
        // service is used.
        ConferenceInformation information = getCurrentConference();
        return new KickPromise(this, mediaDeviceService, serviceFor(information, IRestApiConferenceAccess.class),
                information, getEventBus(), getConferenceId(), participant).createPromise();
    }

    /**
     * Plays a recorded conference from the offset (ms): resolves with the replay conference, joined
     * as a listener.
     */
    public Promise<Conference> replay(String conferenceId, long offset) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        return new ReplayPromise(this, mediaDeviceService, serviceFor(information, IRestApiConferenceAccess.class),
                information, getEventBus(), conferenceId, offset).createPromise();
    }

    /**
     * The server's view of a conference (by id or alias): its participants and whether it is live.
     * Also posted on the bus.
     */
    public Promise<ConferenceStatusResult> getConferenceStatus(String conferenceId) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        return new GetConferenceStatusPromiseable(this, mediaDeviceService,
                serviceFor(information, IRestApiOutConference.class), information, getEventBus()).createPromise();
    }

    /*
     * State
     */

    public Context getContext() {
        return context;
    }

    public boolean isInConference() {
        return inConference;
    }

    void setIsInConference(boolean inConference) {
        this.inConference = inConference;
    }

    /**
     * In a conference that is the current one.
     */
    public boolean isLive() {
        // inConference turns true at JOINED in joinConferenceInternalPackage, so a conference that
        // is still JOINING is not live yet.
        return isInConference() && null != getCurrentConference();
    }

    boolean isSDK() {
        return true;
    }

    /**
     * Null while there is no current conference.
     */
    public String getConferenceId() {
        return currentConferenceId;
    }

    public ConferenceInformation getCurrentConference() {
        // Read once into a local, because the volatile field may be cleared between the null check
        // and the lookup.
        String conferenceId = currentConferenceId;
        return null == conferenceId ? null : getConferenceInformation(conferenceId);
    }

    public Conference getConference() {
        return Opt.of(getCurrentConference()).then(ConferenceInformation::getConference).orNull();
    }

    /**
     * The conference's information, made on first use; null for a null id.
     */
    public ConferenceInformation getConferenceInformation(String conferenceId) {
        return null == conferenceId ? null : getConferenceInformationHolder().getInformation(conferenceId);
    }

    /**
     * A participant of the current conference, matched case-insensitively; null when unknown.
     */
    public Participant findParticipantById(String participantId) {
        Conference conference = getConference();
        return null == conference || null == participantId ? null
                : ConferenceUtils.findUserById(participantId, conference.getParticipants());
    }

    public boolean isVideoPossiblyEnabled(String participantId) {
        ConferenceInformation information = getCurrentConference();
        return null != information && information.getVideoForwarding().isVideoPossiblyEnabled(participantId);
    }

    /**
     * The media engine's alarms, or null without media.
     */
    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        MediaSDK media = mediaDeviceService.getMedia();
        return null == media ? null : media.getAlarmsStatus();
    }

    /**
     * The REST service of that conference (with its access token), or the fallback one without.
     */
    private <T> T serviceFor(ConferenceInformation information, Class<T> klass) {
        // Lets an operation build its promise even without a conference, since the
        // conference-specific service needs the information.
        return null == information ? getService(klass) : getServiceForConference(information, klass);
    }

    /*
     * Steps the promises call
     */

    /**
     * The current conference stays while it is being joined or is joined, unless it is the given
     * one.
     */
    void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation information) {
        ConferenceInformation current = getCurrentConference();
        // Another conference that is JOINING or JOINED keeps the current id, and the given
        // conference is not made current. One in any other state is replaced. The comparison is by
        // identity, so passing the same information object goes through.
        if (null != current && current != information
                && (ConferenceStatus.JOINING.equals(current.getConferenceState())
                || ConferenceStatus.JOINED.equals(current.getConferenceState()))) {
            Log.d(TAG, "setCurrentConferenceIfNotInPreviousConference: still in " + currentConferenceId);
            return;
        }
        // information must not be null here; its conference id becomes the current one.
        currentConferenceId = information.getConference().getId();
    }

    /**
     * The local participant is out of the conference: it is no longer current.
     */
    private void forget(ConferenceInformation information) {
        setIsInConference(false);
        // Compared by identity. A conference that is no longer current leaves the current id
        // untouched, but inConference is cleared in every case.
        if (null != information && information == getCurrentConference()) currentConferenceId = null;
    }

    ConferenceInformation createOrSetConferenceWithParams(CreateConferenceResult result) {
        // A creation result carries no conference access token, so the token already held is kept.
        return createOrSetConferenceWithParams(result.conferenceId, result.conferenceAlias, null);
    }

    /**
     * The conference's information with the alias and the conference access token given (null
     * keeps the one it has).
     */
    ConferenceInformation createOrSetConferenceWithParams(String conferenceId, String conferenceAlias, String accessToken) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        // Null values never erase anything: the alias and the token keep their previous values.
        if (null != conferenceAlias) information.getConference().setConferenceAlias(conferenceAlias);
        if (null != accessToken) information.setConferenceAccessToken(new AccessToken(accessToken));
        return information;
    }

    /**
     * Sets the status of a participant of the current conference, which gets it when unknown;
     * null without a current conference.
     */
    Participant updateConferenceParticipants(String participantId, ConferenceParticipantStatus status) {
        Conference conference = getConference();
        if (null == conference) return null;
        Participant participant = findParticipantById(participantId);
        // An unknown id gets a bare Participant with empty info, so a status for someone not yet
        // listed is not lost.
        if (null == participant) {
            participant = new Participant(participantId, new ParticipantInfo());
            conference.updateParticipant(participant);
        }
        participant.updateStatus(status);
        return participant;
    }

    /**
     * A participant known to the conference keeps its object (and streams) and takes the new
     * status; an unknown one is added.
     */
    private static Participant updateParticipant(Conference conference, Participant incoming) {
        Participant known = ConferenceUtils.findUserById(incoming.getId(), conference.getParticipants());
        if (null == known) {
            conference.updateParticipant(incoming);
            return incoming;
        }
        // Only the status is copied, and the other fields of incoming are dropped. The known
        // object keeps the streams the stream listener attached to it.
        known.updateStatus(incoming.getStatus());
        return known;
    }

    /**
     * Waits for the setup of another join to end; rejects the join after JOIN_LOCK_WAIT_MS.
     */
    void joinLock() {
        try {
            // A bounded wait, so a stuck join cannot block later ones for ever. After 5000 ms the
            // caller gets IllegalStateException.
            if (joinSemaphore.tryAcquire(JOIN_LOCK_WAIT_MS, TimeUnit.MILLISECONDS)) return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the join is then refused just as on a timeout.
            Thread.currentThread().interrupt();
        }
        throw new IllegalStateException("Another join is still being set up");
    }

    /**
     * Call once per successful joinLock. Semaphore.release adds a permit even beyond one, so an
     * extra release would let two joins set up together.
     */
    void joinUnlock() {
        joinSemaphore.release();
    }

    /**
     * The network part of a join (and of a replay's): posts JOINING (AudioService readies the
     * audio on it), creates the media unless there is some, posts the join parameters, takes in
     * the conference's participants, answers the server's offers, then sets the audio and video
     * states to what the media sends and posts JOINED. A failure
     * closes the media and rejects; a full conference rejects with ConferenceAtMaxCapacityError.
     */
    Promise<Conference> joinConferenceInternalPackage(ConferenceJoinOptions options, ConferenceInformation information) {
        return new Promise<>(solver -> {
            Conference conference = information.getConference();
            // The state is set before the event, so subscribers reading the information already
            // see JOINING.
            information.setConferenceState(ConferenceStatus.JOINING);
            getEventBus().post(new ConferenceStatusUpdatedEvent(conference, ConferenceStatus.JOINING));
            boolean listener = information.isListener();
            Constraints wanted = Opt.of(options.getConstraints()).or(new Constraints());
            // A copy, so checkAndUpdateConstraints can lower it to what the permissions allow
            // without touching the caller's options.
            Constraints constraints = new Constraints(wanted.audio);
            constraints.video = wanted.video;
            ConferenceUtils.checkAndUpdateConstraints(constraints, context, information.getConferencePermissions(), listener);
            // Recorded after the permission check, so it holds what is allowed rather than what
            // was asked for.
            information.setRequestedOwnVideo(constraints.video);
            // Skipped when media already exists, for example from an earlier join.
            createMedia(conference.getId(), constraints);

            // Sends the checked constraints, so the server is told what will actually be sent.
            JoinParameters parameters = new JoinParameters(DeviceType.ANDROID, listener, options.getMaxVideoForwarding(), constraints);
            // A failure of the request or of any answer reaches the error handler below. That
            // handler closes the media before rejecting.
            HttpHelper.promise(getServiceForConference(information, IRestApiConferenceAccess.class)
                    .join(conference.getId(), parameters), ServerErrorOrigin.JOIN)
                    .then((ThenPromise<HttpHelper.HttpAnswer<ResumeConference>, Boolean>) answer -> takeIn(information, answer.object))
                    .then((ThenVoid<Boolean>) answered -> {
                        // The audio and video states follow the checked constraints, not the app's
                        // request.
                        getConferenceInformationHolder().setAudioState(information, constraints.audio ? MediaState.STARTED : MediaState.STOPPED, getEventBus());
                        getConferenceInformationHolder().setVideoState(information, constraints.video ? MediaState.STARTED : MediaState.STOPPED, getEventBus());
                        // JOINED and inConference are set only after every offer has been
                        // answered.
                        information.setConferenceState(ConferenceStatus.JOINED);
                        setIsInConference(true);
                        getEventBus().post(new ConferenceStatusUpdatedEvent(conference, ConferenceStatus.JOINED));
                        // Starts the wait for other participants; a ParticipantAdded event for
                        // this conference cancels it.
                        sendTimeoutCallbacks();
                        solver.resolve(conference);
                    })
                    .error(error -> closeMedia()
                            .then((ThenVoid<Boolean>) closed -> solver.reject(joinError(error)))
                            .error(solver::reject));
        });
    }

    /**
     * Takes the conference's alias and participants from the join's answer, then answers its
     * offers one after the other.
     */
    private Promise<Boolean> takeIn(ConferenceInformation information, ResumeConference resumed) {
        Conference conference = information.getConference();
        // A null alias in the answer keeps the alias already known.
        if (null != resumed.conferenceAlias) conference.setConferenceAlias(resumed.conferenceAlias);
        for (Participant participant : resumed.getConferenceUsers()) updateParticipant(conference, participant);

        // Starts from a resolved promise, so the first offer is answered at once; with no offers
        // the chain resolves true.
        Promise<Boolean> answered = Promise.resolve(true);
        // A null offers list counts as empty.
        for (MediaResponse offer : Opt.of(resumed.offers).or(new ArrayList<>())) {
            answered = answered.then((ThenPromise<Boolean, Boolean>) previous ->
                    answerOffer(information, offer.participantId, offer.description, offer.candidates));
        }
        return answered;
    }

    /**
     * The server refuses a full conference with 403 and error code 108.
     */
    private static Throwable joinError(Throwable error) {
        // Only server errors that carry an HTTP exception are translated; any other error rejects
        // unchanged.
        if (error instanceof ServerErrorException && null != ((ServerErrorException) error).httpException) {
            return ConferenceUtils.handleConferenceHttpError(((ServerErrorException) error).httpException, ServerErrorOrigin.JOIN);
        }
        return error;
    }

    /**
     * Answers the server's offer for the participant's media in the current conference.
     */
    Promise<Boolean> createMediaAnswer(String participantId, OfferDescription offerDescription, List<OfferCandidate> candidates) {
        // Without a current conference, information is null and answerOffer refuses with
        // MediaEngineException.
        return answerOffer(getCurrentConference(), participantId, offerDescription, candidates);
    }

    /**
     * Gives the offer and its candidates to the media engine's peer of that participant, waits for
     * the engine's answer and sends it to the server.
     */
    private Promise<Boolean> answerOffer(ConferenceInformation information, String participantId,
                                         OfferDescription offer, List<OfferCandidate> candidates) {
        return new Promise<>(solver -> {
            MediaSDK media = mediaDeviceService.getMedia();
            // Checked first, so no peer is created on the engine for an offer that cannot be
            // answered.
            if (null == media || null == information || null == offer) {
                throw new MediaEngineException("No media or no offer to answer for " + participantId);
            }
            // One flag decides video for both the peer connection and createAnswer: video only
            // while the own video is started.
            boolean video = information.isOwnVideoStarted();
            media.createPeerConnection(participantId, video);
            // The result is null on success, otherwise the engine's reason for refusing the
            // description.
            String refused = media.setPeerDescription(participantId, 0, offer.type, offer.sdp);
            if (null != refused) throw new MediaEngineException(refused);
            // Candidates may be null; then none are added.
            for (OfferCandidate candidate : Opt.of(candidates).or(new ArrayList<>())) {
                media.setPeerCandidate(participantId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate);
            }

            IRestApiAudioVideo service = getServiceForConference(information, IRestApiAudioVideo.class);
            PendingPeerOperation pending = new PendingPeerOperation(Type.ANSWER, participantId);
            pending.setListener(message -> {
                // A null message rejects instead of sending an empty answer to the server.
                if (null == message) {
                    solver.reject(new MediaEngineException("No answer to the offer for " + participantId));
                    return;
                }
                OfferDescription answer = new OfferDescription(message.getDescription().type, message.getDescription().sdp);
                // The answer is sent asynchronously, and the promise settles only in this
                // callback.
                HttpHelper.enqueue(service.answer(information.getConference().getId(), participantId, answer),
                        (response, body, error) -> {
                            // Errors are mapped with the JOIN origin even when the offer came
                            // later, from OfferCreated or stopVideo.
                            if (null != error) solver.reject(HttpHelper.manageThrowableOrServerError(error, ServerErrorOrigin.JOIN));
                            else solver.resolve(true);
                        });
            });
            // Registered before createAnswer, so an answer the engine produces at once finds its
            // listener.
            media.addPendingOperation(pending);
            // Given ANSWER_WAIT_MS, that is 10000 ms or 10 s, as its wait.
            pending.waitOperation(ANSWER_WAIT_MS);
            if (!media.createAnswer(participantId, video)) {
                throw new MediaEngineException("The media engine can not answer the offer for " + participantId);
            }
        });
    }

    /**
     * Releases the media, and the participants' streams with it.
     */
    Promise<Boolean> closeMedia() {
        return new Promise<>(solver -> {
            // Taken and cleared first, so the event handlers that read streams see null while the
            // wrapper unregisters.
            FakeMediaStreamWrapper wrapper = streams;
            streams = null;
            if (null != wrapper) wrapper.unregister(getEventBus());
            Conference conference = getConference();
            if (null != conference) {
                // Every participant's streams are cleared, because the engine that fed them is
                // being released.
                for (Participant participant : conference.getParticipants()) participant.streams().clear();
            }
            // With no media to release, this resolves true at once.
            solver.resolve(mediaDeviceService.hasMedia() ? mediaDeviceService.releaseMedia() : Promise.resolve(true));
        });
    }

    /**
     * With a timeout set, the conference is left when no other participant is on air by then.
     */
    void sendTimeoutCallbacks() {
        // Only positive timeouts are posted. For example, timeoutMs 30000 leaves the conference 30
        // s after JOINED unless another participant is ON_AIR by then.
        if (timeoutMs > 0) handler.postDelayed(timeoutCallback, timeoutMs);
    }

    void removeTimeoutCallbacks() {
        // Does nothing when no timeout is pending.
        handler.removeCallbacks(timeoutCallback);
    }

    private void onConferenceTimeout() {
        Conference conference = getConference();
        // The conference may already be left when this runs; then nothing happens.
        if (!isLive() || null == conference) return;
        for (Participant participant : conference.getParticipants()) {
            // One ON_AIR participant other than the local one keeps the conference. The local
            // participant alone, or participants without an id, do not.
            if (ConferenceParticipantStatus.ON_AIR.equals(participant.getStatus())
                    && null != participant.getId() && !participant.getId().equals(sessionService.getParticipantId())) {
                return;
            }
        }
        Log.d(TAG, "onConferenceTimeout: nobody came, leaving " + conference.getId());
        // Errors from the leave go to manageError and are not thrown.
        leave().error(manageError());
    }

    /**
     * A local stream could not be had; the promise that met it rejects as well.
     */
    void postMediaStreamError(String error) {
        Log.e(TAG, "postMediaStreamError: " + error);
    }

    /*
     * Websocket events about conferences
     */

    /**
     * The current conference when the id names it, else null.
     */
    private Conference conferenceOf(String conferenceId) {
        // Events for another conference, or with a null id, are ignored.
        return null != conferenceId && conferenceId.equals(currentConferenceId) ? getConference() : null;
    }

    /**
     * EventBus runs higher priorities first, and the default is 0. So these handlers update the
     * participants before the app's main-thread subscribers hear the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ParticipantAdded event) {
        Conference conference = conferenceOf(event.conferenceId);
        if (null == conference) return;
        updateParticipant(conference, event.participant());
        // Someone joined, so the pending leave of an empty conference is cancelled.
        removeTimeoutCallbacks();
    }

    /**
     * The participant joined again, from another device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ParticipantSwitched event) {
        Conference conference = conferenceOf(event.conferenceId);
        if (null != conference) updateParticipant(conference, event.participant());
    }

    /**
     * The participant's camera stream follows its audio.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ParticipantUpdated event) {
        if (null != conferenceOf(event.conferenceId) && null != event.participantId) {
            // The status text is mapped by fromString, and the participant is added when not yet
            // known.
            Participant participant = updateConferenceParticipants(event.participantId, ConferenceParticipantStatus.fromString(event.status));
            // streams is null once the media is closed; then no stream is touched.
            if (null != streams && null != participant) streams.onParticipantUpdated(participant, event.isAudio());
        }
    }

    /**
     * Being kicked ends the conference here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ParticipantKicked event) {
        if (null == conferenceOf(event.conferenceId) || null == event.participantId) return;
        // Only the local participant being kicked leaves the conference; another participant is
        // marked KICKED and stays listed.
        if (event.participantId.equals(sessionService.getParticipantId())) {
            leftConference(getCurrentConference());
        } else {
            updateConferenceParticipants(event.participantId, ConferenceParticipantStatus.KICKED);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ConferenceEnded event) {
        if (null != conferenceOf(event.conferenceId)) leftConference(getCurrentConference());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ConferenceDestroyedPush event) {
        // The websocket end and the destroyed push both leave the same way, and only for the
        // current conference.
        if (null != conferenceOf(event.conferenceId)) leftConference(getCurrentConference());
    }

    /**
     * The server offers a participant's media anew, as it changed: the offer is answered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(OfferCreated event) {
        // Offers are answered only while media exists; otherwise the offer is dropped.
        if (null != conferenceOf(event.conferenceId) && mediaDeviceService.hasMedia()) {
            createMediaAnswer(event.participantId, event.description, event.candidates).error(manageError());
        }
    }

    /**
     * The server put the local participant out of the conference: its media closes and it is LEFT.
     */
    private void leftConference(ConferenceInformation information) {
        // The timeout goes first, so it cannot start a leave for a conference already left.
        removeTimeoutCallbacks();
        // Not awaited: the LEFT state and event follow at once, whatever the release does.
        closeMedia().error(manageError());
        information.setConferenceState(ConferenceStatus.LEFT);
        // Clears inConference and the current id, so isLive is false before LEFT is posted.
        forget(information);
        getEventBus().post(new ConferenceStatusUpdatedEvent(information.getConference(), ConferenceStatus.LEFT));
    }

    /*
     * Media of the conference
     */

    /**
     * Starts sending the microphone in the current conference: AudioStateEvent STARTING then
     * STARTED; rejects unless the audio is STOPPED.
     */
    public Promise<Boolean> startAudio() {
        ConferenceInformation information = getCurrentConference();
        // Without a current conference the promise gets null information and the fallback service.
        return new StartAudioPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder()).createPromise();
    }

    /**
     * Stops sending the microphone: AudioStateEvent STOPPING then STOPPED; rejects unless STARTED.
     */
    public Promise<Boolean> stopAudio() {
        ConferenceInformation information = getCurrentConference();
        return new StopAudioPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder()).createPromise();
    }

    /**
     * Starts sending the front (or back) camera: VideoStateEvent STARTING then STARTED; resolves
     * false when the camera does not open. Without the camera permission, PermissionRefusedEvent
     * is posted and the promise rejects.
     */
    public Promise<Boolean> startVideo(boolean isDefaultFrontFacing) {
        ConferenceInformation information = getCurrentConference();
        return new StartVideoPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), isDefaultFrontFacing, getConferenceInformationHolder()).createPromise();
    }

    /**
     * Stops the camera and tells the server: VideoStateEvent STOPPING then STOPPED; rejects unless
     * the video is STARTED.
     */
    public Promise<Boolean> stopVideo() {
        ConferenceInformation information = getCurrentConference();
        return new Promise<>(solver -> {
            MediaSDK media = mediaDeviceService.getMedia();
            if (null == information || null == media || !isInConference()) throw new NotInConferenceException();
            // Stops only from STARTED; a stop while STARTING or STOPPING is refused.
            if (!MediaState.STARTED.equals(information.getVideoState())) {
                throw new IllegalStateException("can not stop video, pending ?");
            }
            // STOPPING is posted before the engine stops the camera.
            getConferenceInformationHolder().setVideoState(information, MediaState.STOPPING, getEventBus());
            media.stopVideo();
            // Cleared at once, whatever the server answers.
            information.setRequestedOwnVideo(false);
            // The server answers with a new offer for the local media, and that offer is answered
            // before STOPPED.
            HttpHelper.promise(getServiceForConference(information, IRestApiAudioVideo.class).stopMedia(information.getConference().getId(),
                    sessionService.getParticipantId(), new IRestApiAudioVideo.MediaBody(true, false)), ServerErrorOrigin.STOP_VIDEO)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) answer ->
                            createMediaAnswer(answer.object.participantId, answer.object.description, answer.object.candidates))
                    .then((ThenVoid<Boolean>) answered -> {
                        getConferenceInformationHolder().setVideoState(information, MediaState.STOPPED, getEventBus());
                        solver.resolve(true);
                    })
                    .error(error -> {
                        // STOPPED on failure too, because the camera was already stopped locally.
                        getConferenceInformationHolder().setVideoState(information, MediaState.STOPPED, getEventBus());
                        solver.reject(error);
                    });
        });
    }

    /**
     * Receives the participant's audio again.
     */
    public Promise<Boolean> startAudio(Participant participant) {
        ConferenceInformation information = getCurrentConference();
        return new StartRemoteAudioPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder(), participant).createPromise();
    }

    /**
     * Stops receiving the participant's audio.
     */
    public Promise<Boolean> stopAudio(Participant participant) {
        ConferenceInformation information = getCurrentConference();
        return new StopRemoteAudioPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder(), participant).createPromise();
    }

    /**
     * Receives the participant's video again.
     */
    public Promise<Boolean> startVideo(Participant participant) {
        ConferenceInformation information = getCurrentConference();
        return new StartRemoteVideoPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder(), participant).createPromise();
    }

    /**
     * Stops receiving the participant's video.
     */
    public Promise<Boolean> stopVideo(Participant participant) {
        ConferenceInformation information = getCurrentConference();
        return new StopRemoteVideoPromise(this, mediaDeviceService, serviceFor(information, IRestApiAudioVideo.class),
                information, getEventBus(), getConferenceInformationHolder(), participant).createPromise();
    }

    /**
     * The media engine reports the streams through a FakeMediaStreamWrapper, which shows a camera
     * stream's video only while the server forwards it.
     */
    private void createMedia(String conferenceId, Constraints constraints) throws MediaEngineException {
        if (mediaDeviceService.hasMedia()) return;
        // The wrapper finds participants through this service, so streams attach only to
        // participants of the current conference.
        FakeMediaStreamWrapper wrapper = new FakeMediaStreamWrapper(this::findParticipantById, streamListener);
        mediaDeviceService.createMedia(context, conferenceId, wrapper, constraints.audio, constraints.video, false);
        // Registered after the media is created, so a failed createMedia leaves no wrapper on the
        // bus.
        wrapper.register(getEventBus());
        // Kept so closeMedia can unregister it and the event handlers can reach it.
        streams = wrapper;
    }

    /**
     * Keeps each participant's streams as the wrapper announces them (an update re-parents the
     * stream the participant already holds).
     */
    private final MediaEngine.StreamListener streamListener = new MediaEngine.StreamListener() {
        @Override
        public void onShutdown() {
            Log.d(TAG, "onShutdown: the media is released");
        }

        @Override
        public void onPeerConnectionError(String peerId, Throwable throwable) {
            Log.d(TAG, "onPeerConnectionError: " + peerId + " " + throwable);
        }

        @Override
        public void onStreamAdded(String peerId, MediaStream stream) {
            show(peerId, stream);
        }

        /**
         * The wrapper hands on the engine's stream: the participant's fake stream takes its audio.
         */
        @Override
        public void onStreamUpdated(String peerId, MediaStream stream) {
            Log.d(TAG, "onStreamUpdated: " + peerId);
            Participant participant = findParticipantById(peerId);
            MediaStream shown = null == participant ? null : participant.streamsHandler().getFirst(MediaStreamType.Camera);
            // Only a FakeMediaStream other than the engine's own stream changes. It takes whether
            // the engine's stream has any audio track.
            if (shown instanceof FakeMediaStream && shown != stream) ((FakeMediaStream) shown).set(!stream.audioTracks().isEmpty());
        }

        @Override
        public void onStreamRemoved(String peerId) {
            // Only the camera stream is removed here; screen share has its own callback.
            hide(findParticipantById(peerId), MediaStreamType.Camera);
        }

        @Override
        public void onScreenStreamAdded(String peerId, MediaStream stream) {
            show(peerId, stream);
        }

        @Override
        public void onScreenStreamRemoved(String peerId) {
            hide(findParticipantById(peerId), MediaStreamType.ScreenShare);
        }

        @Override
        public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates) {
            Log.d(TAG, "onIceCandidateDiscovered: " + peerId + " " + candidates.length);
        }
    };

    private void show(String peerId, MediaStream stream) {
        Participant participant = findParticipantById(peerId);
        if (null == participant) return;
        // An earlier stream of the same type is removed first, so a participant holds at most one
        // stream per type.
        hide(participant, stream.getType());
        participant.streams().add(stream);
    }

    private static void hide(Participant participant, MediaStreamType type) {
        // Unknown participants are ignored.
        if (null == participant) return;
        MediaStream stream = participant.streamsHandler().getFirst(type);
        if (null != stream) participant.streams().remove(stream);
    }
}
