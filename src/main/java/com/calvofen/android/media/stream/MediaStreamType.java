package com.calvofen.android.media.stream;

/**
 * The kinds of media stream. The order is the index carried in peer ids (see PeerInformation),
 * so it must not change.
 */
public enum MediaStreamType {
    /**
     * Ordinal 0; MediaStream uses it when no type is given.
     */
    Camera,
    ScreenShare,
    Custom1,
    Custom2,
    Custom3,
    Custom4,
    Custom5,
    Custom6,
    Custom7,
    Custom8
}
