package com.calvofen.sdk.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.Type;
import com.calvofen.sdk.preferences.CalvofenPreferences;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.EglBase;

/**
 * The SDK's media engine for a conference. The local descriptions the engine creates go to the
 * pending operations waiting for them (see {@link #addPendingOperation}); the ICE candidates it
 * finds go to the stream listener, and an empty candidate list tells it that gathering is
 * complete.
 */
public class MediaSDK extends MediaEngine {
    private static final String TAG = MediaSDK.class.getSimpleName();

    /**
     * Copy-on-write, so onSessionCreated can remove entries while it iterates and adds from other
     * threads do not disturb the loop.
     */
    private final CopyOnWriteArrayList<PendingPeerOperation> pendingOperations = new CopyOnWriteArrayList<>();

    /**
     * The arguments reach the engine by meaning: the engine is keyed by the local participant's
     * id, not the conference's; wanting local audio means the microphone is not muted; the engine
     * uses hardware video codecs wherever the device has them; and useMegaphone puts the output on
     * the loudspeaker.
     */
    public MediaSDK(Context context,
                    String conferenceId,
                    CameraCapturerProvider cameraCapturerProvider,
                    StreamListener streamListener,
                    boolean localAudio,
                    boolean localVideo,
                    boolean useMegaphone,
                    AbstractNativeMediaCryptoCallback cryptoCallback) throws MediaEngineException {
        super(context, CalvofenPreferences.id(), cameraCapturerProvider, streamListener,
                !localAudio, localVideo, true, cryptoCallback);
        // conferenceId serves only this log line.
        Log.d(TAG, "media created for the conference " + conferenceId);

        if (useMegaphone) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // getSystemService may return null; the loudspeaker is then left as it was, without an
            // error.
            if (null != audioManager) audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * The operation is told of the first local description created for its type and peer.
     */
    public void addPendingOperation(PendingPeerOperation operation) {
        pendingOperations.add(operation);
    }

    /**
     * Native code detaches the camera only once the master stream has been seen, so look for it
     * first.
     */
    @Override
    public boolean stopVideo() {
        // Once released, the master stream check is skipped, but the superclass call still runs.
        if (!released) checkMasterStream();
        return super.stopVideo();
    }

    @Override
    protected void onEglBaseRecreated(EglBase eglBase) {
        // runs before this class's fields are set: the engine keeps the EGL base itself
        Log.d(TAG, "onEglBaseRecreated: " + eglBase);
    }

    @Override
    public void onIceGatheringComplete(String peerId) {
        streamListener.onIceCandidateDiscovered(peerId, new SdpCandidate[0]);
    }

    @Override
    public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates) {
        streamListener.onIceCandidateDiscovered(peerId, candidates);
    }

    @Override
    public void onSessionCreated(String peerId, String dvcSdpType, String sessionDescription) {
        // Locale.ROOT keeps the uppercasing stable in every locale, e.g. "offer" becomes OFFER
        // even where "i" has another capital. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        Type type = Type.valueOf(dvcSdpType.toUpperCase(Locale.ROOT));
        // The description keeps the type string as the engine gave it, not uppercased.
        SdpDescription description = new SdpDescription(dvcSdpType, sessionDescription);
        for (PendingPeerOperation operation : pendingOperations) {
            // Every pending operation is offered the description; each that accepts it is removed,
            // so it is told only once.
            if (operation.tryUnlock(type, peerId, description)) {
                pendingOperations.remove(operation);
            }
        }
    }
}
