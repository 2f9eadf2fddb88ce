package com.zalsalin.voice.devicemanagement.common;

/**
 * The state an AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED broadcast gives. That broadcast is
 * sticky: the one replayed on registration is flagged as the initial sticky broadcast.
 */
public class BluetoothScoAudioState {
    /**
     * OsBluetoothHelper never passes null here, because codes out of range become ERROR.
     */
    private final State mState;
    /**
     * True for the replayed value, which can describe a state from before registration.
     */
    private final boolean mInitialStickyBroadcast;

    /**
     * The order matters: OsBluetoothHelper.toScoState indexes values() by the Android code plus
     * one.
     */
    public enum State {
        ERROR, DISCONNECTED, CONNECTED, CONNECTING
    }

    public BluetoothScoAudioState(State state, boolean initialStickyBroadcast) {
        this.mState = state;
        this.mInitialStickyBroadcast = initialStickyBroadcast;
    }

    public State state() {
        return this.mState;
    }

    public boolean isInitialStickyBroadcast() {
        return this.mInitialStickyBroadcast;
    }

    @Override
    public String toString() {
        return "BluetoothScoAudioState{state=" + this.mState + ", initialStickyBroadcast=" + this.mInitialStickyBroadcast + '}';
    }
}
