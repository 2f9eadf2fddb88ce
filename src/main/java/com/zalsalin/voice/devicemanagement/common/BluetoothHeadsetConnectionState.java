/*
 * Holds one headset connection state together with the Bluetooth device and the optional sink and
 * source audio devices. Its accessors return each value as it was passed in. toString prints only
 * the audio device ids.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.media.AudioDeviceInfo;

/**
 * The state a BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED broadcast gives: the headset, and
 * the Bluetooth SCO audio devices the OS lists for it (null when it lists none).
 */
public class BluetoothHeadsetConnectionState {
    private final State mState;
    private final BluetoothDevice mBluetoothDevice;
    /**
     * May be null, and toString checks for that before reading the id.
     */
    private final AudioDeviceInfo mSinkDevice;
    private final AudioDeviceInfo mSourceDevice;

    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public BluetoothHeadsetConnectionState(State state, BluetoothDevice bluetoothDevice, AudioDeviceInfo sinkDevice, AudioDeviceInfo sourceDevice) {
        this.mState = state;
        this.mBluetoothDevice = bluetoothDevice;
        this.mSinkDevice = sinkDevice;
        this.mSourceDevice = sourceDevice;
    }

    public State state() {
        return this.mState;
    }

    public BluetoothDevice bluetoothDevice() {
        return this.mBluetoothDevice;
    }

    public AudioDeviceInfo sinkDevice() {
        return this.mSinkDevice;
    }

    public AudioDeviceInfo sourceDevice() {
        return this.mSourceDevice;
    }

    @Override
    public String toString() {
        // Prints only the ids of the sink and source devices, and prints null for either device
        // when it is absent.
        return "BluetoothHeadsetConnectionState{state=" + this.mState + ", bluetoothDevice=" + this.mBluetoothDevice + ", sinkDevice=" + (this.mSinkDevice != null ? this.mSinkDevice.getId() : null) + ", sourceDevice=" + (this.mSourceDevice != null ? this.mSourceDevice.getId() : null) + '}';
    }
}
