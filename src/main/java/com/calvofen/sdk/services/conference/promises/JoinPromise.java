/*
 * Joins a conference by id and resolves with its Conference model, opening the session socket
 * first when it is closed. The inner promise takes the join lock, fetches or creates the
 * conference information with the options' access token, checks the video forwarding limit, and
 * returns early with the current conference when the parent already tracks this id in a JOINING or
 * JOINED state. Otherwise it marks the conference as joining, enables audio, records it as current
 * and hands off to joinConference, whose failure moves the state to ERROR and posts a status event
 * carrying the error.
 */
package com.calvofen.sdk.services.conference.promises;

import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;

import org.greenrobot.eventbus.EventBus;

public class JoinPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {

    private static final String TAG = JoinPromise.class.getSimpleName();

    /**
     * Id of the conference to join; also compared with the parent's current conference id to
     * detect a repeated join.
     */
    private final String conferenceId;

    /**
     * Read for the access token, participant type and max video forwarding, then passed whole to
     * joinConference.
     */
    private final ConferenceJoinOptions options;

    private SessionService sessionService;

    private AudioService audioService;

    public JoinPromise(ConferenceService parent, AudioService audioService, SessionService sessionService, MediaDeviceService deviceService, IRestApiConferenceAccess hook, ConferenceInformation information, EventBus eventBus, String conferenceId, ConferenceJoinOptions options) {
        super(parent, deviceService, hook, information, eventBus);

        this.audioService = audioService;
        this.sessionService = sessionService;
        this.conferenceId = conferenceId;
        this.options = options;
    }

    @Override
    protected Promise<Conference> createPromise(IRestApiConferenceAccess hook) {
        Promise<Conference> projected = new Promise<>((solver) -> {
            // The join lock is released on the early reject on invalid forwarding, on the
            // "already joining or joined" path and again before the network join starts.
            joinLock();

            ConferenceInformation conferenceInformation = createOrSetConferenceWithParams(conferenceId, null, options.getAccessToken());
            conferenceInformation.setConferenceParticipantType(options.getConferenceParticipantType());
            String alias = getParent().getConferenceId();

            try {
                Integer forwarding = options.getMaxVideoForwarding();
                // Accepts null or 0 through 4; for example 5 fails the forwarding > 4 test and -1
                // the < 0 test, and either one rejects the promise with the lock released. A null
                // value passes and is stored as null.
                if (null != forwarding && (forwarding < 0 || forwarding > 4)) {
                    throw new IllegalStateException("Impossible to make max video forwarding to " + forwarding);
                }
                //noinspection ConstantConditions
                conferenceInformation.getVideoForwarding().maxVideoForwarding = forwarding;
            } catch (Exception e) {
                joinUnlock();
                solver.reject(e);
                return;
            }

            // A repeated join is detected only when the parent's current conference id equals
            // conferenceId and the state is JOINING or JOINED; the caller then gets the same
            // Conference without a second network join.
            boolean invalid = ConferenceStatus.JOINING.equals(conferenceInformation.getConferenceState()) ||
                    ConferenceStatus.JOINED.equals(conferenceInformation.getConferenceState());

            if (null != alias && alias.equals(conferenceId) && invalid) {
                Log.d(TAG, "onCall: join the conference " + conferenceId + " // invalid call ! already calling it");
                Log.d(TAG, "onCall: btw, the current " + conferenceId + " state is := " + conferenceInformation.getConferenceState());
                solver.resolve(conferenceInformation.getConference());
                joinUnlock();
                return;
            }

            // Marked as in conference before the network call; a failure in joinConference
            // resets this flag and moves the state to ERROR.
            setIsInConference(true);
            Conference conference = conferenceInformation.getConference();
            Log.d(TAG, "Attempting to join conference alias:=" + conference.getAlias() + " conferenceId:=" + conferenceId);
            Log.d(TAG, "onNext: having conference");

            // Audio is enabled before the state moves to JOINING and before any network join is
            // attempted.
            audioService.enable();

            conferenceInformation.setConferenceState(ConferenceStatus.JOINING);
            conferenceInformation.setConferenceType(LocalConferenceType.CONFERENCE);
            // Copies the parent's configured telecom mode onto this conference at join time.
            conferenceInformation.setTelecomMode(getParent().ConferenceConfigurations.telecomMode);

            Log.d(TAG, "onNext: join with := " + conference.getId() + " " + conference.getAlias());
            // The lock is released before the current conference is set and joinConference starts,
            // so the asynchronous network join runs outside it.
            joinUnlock();
            setCurrentConferenceIfNotInPreviousConference(conferenceInformation);
            joinConference(options, conferenceInformation)
                    .then((result, solver1) -> {
                        Log.d(TAG, "onCall: joinConference done " + result);
                        solver.resolve(result);
                    }).error(e -> {
                // The status event carries the conference, its state as read from the model and
                // the error; the original error is then passed on to the caller.
                setIsInConference(false);
                conferenceInformation.setConferenceState(ConferenceStatus.ERROR);
                ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference, conference.getState(), e);
                getEventBus().post(event);
                e.printStackTrace();
                solver.reject(e);
            });
        });

        // The socket is checked once, when this promise is created; if it is closed, the returned
        // promise opens the session and then chains to projected, and a failure of either step
        // reaches the caller's error handler.
        boolean socketOpen = sessionService.isSocketOpen();

        if (!socketOpen) {
            return new Promise<>((solver) -> {
                Log.d(TAG, "onCall: joining but the socket is disconnected");

                sessionService.open().then((ThenPromise<Boolean, Conference>) result -> {
                    return projected;
                }).then((ThenVoid<Conference>) solver::resolve).error(solver::reject);
            });
        }

        return projected;
    }
}
