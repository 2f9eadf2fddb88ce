package com.calvofen.audio2.devices.description;

/**
 * The kinds of audio output a call can use.
 */
public enum DeviceType {
    /**
     * The normal media output, outside call mode.
     */
    NORMAL_MEDIA,
    /**
     * The earpiece, in call mode.
     */
    INTERNAL_SPEAKER,
    /**
     * The loudspeaker, in call mode.
     */
    EXTERNAL_SPEAKER,
    /**
     * Per MediaDevice, the platform offers these only while paired or plugged.
     */
    BLUETOOTH,
    WIRED_HEADSET
}
