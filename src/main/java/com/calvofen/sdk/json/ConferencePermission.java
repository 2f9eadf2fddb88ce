package com.calvofen.sdk.json;

/**
 * What a participant may do in a conference; sent and received by name.
 */
public enum ConferencePermission {
    /**
     * Constants travel by name, so renaming one changes what is sent and read.
     */
    SEND_AUDIO,
    SEND_VIDEO
}
