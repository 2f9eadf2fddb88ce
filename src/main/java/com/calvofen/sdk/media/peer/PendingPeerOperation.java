/*
 * Holds one expected local SDP result for an operation type and a peer id, and hands it, or null
 * on timeout, to a single listener. A caller builds the object, sets the listener, then calls
 * waitOperation to arm a timer on the main looper. Whoever produces the SDP calls tryUnlock, which
 * accepts it only for a matching type and peer. Both paths end in onMessage, which relays to the
 * listener, and mValue is the shared state telling the timer that a value already arrived. equals
 * and hashCode use only type and peer, so two instances for the same pair compare as the same
 * pending operation.
 */
package com.calvofen.sdk.media.peer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvofen.android.media.errors.MediaEngineException;

import java.util.Collections;

/**
 * Lets a local sdp creation be pended, using a pending/locking/unlocking mechanism.
 * usage :
 * - to create the object : PendingPeerOperation pending = new PendingPeerOperation(type, "peerId");
 * - to set the listener that will be notified once the value has been received (or the wait timed out): pending.setListener(new MyListener());
 * - to check when the value has arrived with success : pending.tryUnlock(type, "peerId", sdp)
 */
public class PendingPeerOperation implements PendingPeerCallback {

    private static String TAG = PendingPeerOperation.class.getSimpleName();

    private Type mType;
    private String mPeer;

    /**
     * Set only by a matching tryUnlock; while it stays null, the timer will deliver null.
     */
    private SdpDescription mValue;

    private Handler handle = new Handler(Looper.getMainLooper());

    private PendingPeerCallback mListener;

    public PendingPeerOperation(Type type, String peer) {
        mType = type;
        mPeer = peer;
    }

    /**
     * The posted task is not cancelled when a value arrives. It runs on the main looper after time
     * milliseconds and acts only if a listener is set and no value has arrived yet.
     */
    public void waitOperation(long time) throws MediaEngineException {
        Log.d(TAG, "waitOperation: " + Looper.myLooper());

        handle.postDelayed(() -> {
            if (null != mListener && null == mValue) {
                onMessage(null);
                Log.d(TAG, String.format("%s %s", mType.name(), mPeer));
            }
        }, time);
    }

    public boolean tryUnlock(Type type, String peerId, SdpDescription value) {
        Log.d(TAG, "tryUnlock: " + Looper.myLooper());

        Log.d(TAG, "tryUnlock: " + type + " " + peerId + " " + value.type + " " + value.sdp);

        // Type is compared by identity and peer id by equals, so mPeer must be non-null for this
        // call.
        if (mType == type && mPeer.equals(peerId)) {
            mValue = value;
            // The listener gets the SDP wrapped with an empty list as the second SdpMessage
            // argument.
            SdpMessage message = new SdpMessage(value, Collections.emptyList());
            Log.d(TAG, "unlocked: " + type + " " + peerId + " " + value.type + " " + value.sdp);
            onMessage(message);
            return true;
        } else {
            return false;
        }
    }

    public void setListener(PendingPeerCallback listener) {
        mListener = listener;
    }

    private boolean equals(PendingPeerOperation other) {
        if (other == this)
            return true;
        Log.d(TAG, "equals: "+other.mPeer + " " + mPeer + " "+mType + " " + other.mType);
        return mType == other.mType && (mPeer == null ? other.mPeer == null : mPeer.equals(other.mPeer));
    }

    @Override
    public boolean equals(Object other) {
        Log.d(TAG, "equals: "+other);
        if (null == other) {
            return false;
        }

        // Delegates to the private overload, which treats two null peers as equal.
        return other instanceof PendingPeerOperation && equals((PendingPeerOperation)other);
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR: for a type value of 2 and a null peer this gives 794 ^
        // 0 = 794.
        return  mType.value()*397 ^(mPeer!=null ? mPeer.hashCode():0);
    }

    @Override
    public void onMessage(SdpMessage message) {

        if (null != message) {
            Log.d(TAG, "onMessage: " + message.getDescription().type + " " + message.getDescription());
        } else {
            Log.d(TAG, "onMessage: null");
        }

        if (null != mListener) {
            mListener.onMessage(message);
        }
    }
}
