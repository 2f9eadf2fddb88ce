package com.calvofen.sdk.services;

import com.calvofen.sdk.media.audio.AudioRoute;

/**
 * Service accessible through CalvofenSDK.sensors()
 */
public class SensorsService extends AbstractCalvofenService {

    public SensorsService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    public void updateSensors(AudioRoute route) {
    }
}
