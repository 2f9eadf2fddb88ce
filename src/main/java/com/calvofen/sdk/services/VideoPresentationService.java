/*
 * Passes the environment holder to the base service and adds no members of its own.
 */
package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.videoPresentation()
 */
public class VideoPresentationService extends AbstractCalvofenService {

    public VideoPresentationService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
