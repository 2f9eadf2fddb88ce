package com.calvofen.sdk.push.center.management;

/**
 * The notification modes to try for an invitation, in order of preference.
 */
public enum EnforcedNotificationMode {
    FULLSCREEN_INCOMING_CALL(NotificationMode.FULLSCREEN_INCOMING_CALL, NotificationMode.NONE);

    private final NotificationMode[] modes;

    EnforcedNotificationMode(NotificationMode... modes) {
        this.modes = modes;
    }

    /**
     * Returns a copy, so a caller cannot reorder or overwrite the preference order kept here.
     */
    public NotificationMode[] getModes() {
        return modes.clone();
    }
}
