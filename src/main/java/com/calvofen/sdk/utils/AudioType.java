package com.calvofen.sdk.utils;

/**
 * The kinds of sound the SDK plays; each is given its sound through AudioService.setSound.
 */
public enum AudioType {
    /**
     * RING is the only kind, so a switch over AudioType has just this case.
     */
    RING
}
