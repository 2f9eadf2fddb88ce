package com.calvofen.sdk.push.center.management;

/**
 * A way to show an incoming invitation; a listener is registered per mode.
 */
public enum NotificationMode {
    FULLSCREEN_INCOMING_CALL,
    /**
     * Comes after the full-screen mode in EnforcedNotificationMode's order of preference.
     */
    NONE
}
