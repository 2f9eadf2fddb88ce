package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.notification()
 */
public class NotificationService extends AbstractCalvofenService {

    public NotificationService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
