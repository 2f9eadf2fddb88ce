package com.calvofen.audio2.devices;

import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;

/**
 * An audio output device. The connection state is the one the owner of the device routes to; the
 * platform connection state tells whether the platform offers the device (plugged, paired and
 * connected).
 */
public abstract class MediaDevice {

    private final String id;
    private final DeviceType deviceType;

    protected MediaDevice(String id, DeviceType deviceType) {
        this.id = id;
        this.deviceType = deviceType;
    }

    public String id() {
        return id;
    }

    public DeviceType deviceType() {
        return deviceType;
    }

    /**
     * The state the owner routes to; it can differ from platformConnectionState, for example when
     * the platform offers the device but nothing routes to it.
     */
    public abstract ConnectionState connectionState();

    public abstract ConnectionState platformConnectionState();

    @Override
    public String toString() {
        // Calls both abstract getters, so the text shows the subclass's current states.
        return "MediaDevice{id=" + id + ", deviceType=" + deviceType + ", connectionState=" + connectionState()
                + ", platformConnectionState=" + platformConnectionState() + '}';
    }
}
