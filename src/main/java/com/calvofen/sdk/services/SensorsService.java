package com.calvofen.sdk.services;

import com.calvofen.sdk.media.audio.AudioRoute;

/**
 * Service accessible through CalvofenSDK.sensors()
 */
public class SensorsService extends AbstractCalvofenService {

    public SensorsService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    /**
     * Told of each audio route the SDK sets. The sensors that follow the route during a call come
     * with the calls that hold them; until then there is nothing to update.
     */
    public void updateSensors(AudioRoute route) {
    }
}
