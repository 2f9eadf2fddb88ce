package com.calvofen.sdk.services.notification;

/**
 * Gives the device's push token, sent with identify when the app allows it.
 */
public interface INotificationTokenProvider {
    /**
     * When this is false, the token is not sent with identify.
     */
    boolean isTokenUploadAllowed();

    String getToken();
}
