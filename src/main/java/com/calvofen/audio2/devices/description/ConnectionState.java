package com.calvofen.audio2.devices.description;

/**
 * Where a device stands: as routed by the sound manager, or as seen by the platform.
 */
public enum ConnectionState {
    /**
     * The same values serve both the routed state and the platform state.
     */
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
