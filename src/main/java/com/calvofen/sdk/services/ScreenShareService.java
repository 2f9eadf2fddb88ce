package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.screenShare()
 */
public class ScreenShareService extends AbstractCalvofenService {

    public ScreenShareService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
