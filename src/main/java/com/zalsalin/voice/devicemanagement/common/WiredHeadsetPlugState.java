/*
 * Immutable value built from a headset plug broadcast and handed to observers of the wired
 * headset.
 */
package com.zalsalin.voice.devicemanagement.common;

/**
 * The state an ACTION_HEADSET_PLUG broadcast gives, with the ids of the wired audio devices (0 when
 * the OS lists none).
 */
public class WiredHeadsetPlugState {
    private final boolean mPlugged;
    /**
     * Read from the broadcast's microphone extra, apart from whether an OS input device id was
     * found.
     */
    private final boolean mHasMicrophone;
    /**
     * Headset name from the broadcast, or null when the extra is absent.
     */
    private final String mName;
    /**
     * Ids of the first wired headset input and the first wired headset or headphones output listed
     * when the state was built; they are not checked against mPlugged.
     */
    private final int mInputDeviceId;
    private final int mOutputDeviceId;

    public WiredHeadsetPlugState(boolean plugged, boolean hasMicrophone, String name, int inputDeviceId, int outputDeviceId) {
        this.mPlugged = plugged;
        this.mHasMicrophone = hasMicrophone;
        this.mName = name;
        this.mInputDeviceId = inputDeviceId;
        this.mOutputDeviceId = outputDeviceId;
    }

    public boolean isPlugged() {
        return this.mPlugged;
    }

    public boolean hasMicrophone() {
        return this.mHasMicrophone;
    }

    public String getName() {
        return this.mName;
    }

    public int getInputDeviceId() {
        return this.mInputDeviceId;
    }

    public int getOutputDeviceId() {
        return this.mOutputDeviceId;
    }

    @Override
    public String toString() {
        return "WiredHeadsetPlugState{plugged=" + this.mPlugged + ", hasMicrophone=" + this.mHasMicrophone + ", name=" + this.mName + ", inputDeviceId=" + this.mInputDeviceId + ", outputDeviceId=" + this.mOutputDeviceId + '}';
    }
}
