package com.calvofen.sdk.media.audio;

/**
 * The output a route sends the audio to; each device type of the sound manager has its route.
 */
public enum AudioRoute {
    /**
     * The normal media output, outside call mode.
     */
    ROUTE_MEDIA,
    /**
     * The earpiece.
     */
    ROUTE_PHONE,
    /**
     * The loudspeaker.
     */
    ROUTE_SPEAKER,
    /**
     * A wired headset.
     */
    ROUTE_HEADSET,
    /**
     * A Bluetooth headset, over SCO.
     */
    ROUTE_BLUETOOTH
}
