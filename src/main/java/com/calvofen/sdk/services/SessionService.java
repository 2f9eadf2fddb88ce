package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.utils.Opt;

/**
 * The participant's session with the backend: open logs it in and connects the websocket, close
 * closes the websocket and logs it out.
 * Service accessible through CalvofenSDK.session()
 */
public class SessionService extends AbstractCalvofenService {
    private CalvofenWebSocket webSocket;
    private ParticipantInfo participantInfo;
    private String participantId;

    public SessionService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    /**
     * Logs the participant in; the websocket connects once it is. Rejects when the SDK is not
     * initialized or the backend refuses.
     */
    public Promise<Boolean> open(ParticipantInfo participantInfo) {
        // The info is stored before login, so open() retries with it even after a failed login.
        this.participantInfo = participantInfo;
        return new Promise<>(solver -> getCalvofenHttp().identifyChain(participantInfo)
                .then(logged -> {
                    // The id is read only after a successful login. A rejection leaves the
                    // previous id as it was.
                    participantId = CalvofenPreferences.id();
                    solver.resolve(logged);
                })
                .error(solver::reject));
    }

    /**
     * Opens the session again for the last participant, or for an anonymous one.
     */
    public Promise<Boolean> open() {
        // With no earlier participant, the session opens with an empty ParticipantInfo.
        return open(Opt.of(participantInfo).or(new ParticipantInfo()));
    }

    /**
     * Closes the websocket, then logs the participant out.
     */
    public Promise<Boolean> close() {
        // The id is cleared before logout, so getParticipant returns null at once, even while
        // logout is pending. Without a session, logout gets null.
        String id = participantId;
        participantId = null;
        // The websocket object is kept, so a later connectSocket reuses it.
        if (null != webSocket) webSocket.close(true);
        return getCalvofenHttp().logout(id);
    }

    /**
     * Called once the participant is logged in.
     */
    public void connectSocket() {
        // The service creates only one websocket and registers it with the SDK only once.
        if (null == webSocket) {
            webSocket = new CalvofenWebSocket(getCalvofenSDK(), getCalvofenHttp());
            getCalvofenSDK().register(webSocket); // it resends the failed acks once connected
        }
        webSocket.connect();
    }

    public boolean isSocketOpen() {
        return null != webSocket && webSocket.isOpen();
    }

    /**
     * Null while no session is open.
     */
    public String getParticipantId() {
        return participantId;
    }

    public ParticipantInfo getParticipantInfo() {
        return participantInfo;
    }

    /**
     * The local participant, or null while no session is open.
     */
    public Participant getParticipant() {
        return null == participantId ? null : new Participant(participantId, participantInfo);
    }
}
