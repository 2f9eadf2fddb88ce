/*
 * Holds one adapter state from the four the State enum names.
 */
package com.zalsalin.voice.devicemanagement.common;

/**
 * The state a BluetoothAdapter.ACTION_STATE_CHANGED broadcast gives.
 */
public class BluetoothAdapterState {
    private final State mState;

    public enum State {
        OFF, TURNING_ON, ON, TURNING_OFF
    }

    public BluetoothAdapterState(State state) {
        this.mState = state;
    }

    public State state() {
        return this.mState;
    }

    @Override
    public String toString() {
        // Prints the enum constant's name, for example BluetoothAdapterState{state=ON}.
        return "BluetoothAdapterState{state=" + this.mState + '}';
    }
}
