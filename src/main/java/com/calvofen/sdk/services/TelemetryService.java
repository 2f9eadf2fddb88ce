package com.calvofen.sdk.services;

/**
 * Service accessible through CalvofenSDK.telemetry()
 */
public class TelemetryService extends AbstractCalvofenService {

    public TelemetryService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
