package com.calvofen.sdk.services.notification;

/**
 * Where the app sets its push token provider; null when it has none.
 */
public class NotificationTokenHolderFactory {
    /**
     * This is a process-wide static field. The app assigns it directly, since there is no setter.
     */
    public static INotificationTokenProvider provider;

    private NotificationTokenHolderFactory() {
    }
}
