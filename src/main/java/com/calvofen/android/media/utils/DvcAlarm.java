package com.calvofen.android.media.utils;

/**
 * The media engine's network alarms, uplink and downlink.
 */
public enum DvcAlarm {
    /**
     * The order gives ordinal 0 for uplink and 1 for downlink.
     */
    NETWORK_UP,
    NETWORK_DOWN
}
