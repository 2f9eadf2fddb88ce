/*
 * A service with no operations of its own; its constructor only passes the holder up.
 */
package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.recording()
 */
public class RecordingService extends AbstractCalvofenService {

    public RecordingService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
