package com.calvofen.sdk.services;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.sensors.ConferenceLock;
import com.calvofen.sdk.media.sensors.ProximitySensor;
import com.calvofen.sdk.media.sensors.ScreenSensor;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.media.MediaState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The sensors held during a call: at the earpiece the proximity sensor blanks the screen at the
 * ear; on any other route the screen stays bright while the local video runs. They are taken once
 * the conference is joined, follow the audio route and the local video, and are released when it
 * is left.
 * Service accessible through CalvofenSDK.sensors()
 */
public class SensorsService extends AbstractCalvofenService {
    private final ConferenceLock screen;
    private final ConferenceLock proximity;
    /**
     * The status handler writes this on the main thread. It is volatile because updateSensors is
     * public and any thread may call it.
     */
    private volatile boolean inCall = false;

    public SensorsService(SdkEnvironmentHolder holder) {
        super(holder);
        screen = new ScreenSensor(context);
        proximity = new ProximitySensor(context);
        registerEventBus();
    }

    /**
     * The local participant's video runs in the current conference.
     */
    public static boolean hasLocalVideo() {
        ConferenceInformation information = CalvofenSDK.conference().getCurrentConference();
        return null != information && MediaState.STARTED.equals(information.getVideoState());
    }

    /**
     * Told of each audio route the SDK sets; outside a call nothing is held.
     */
    public void updateSensors(AudioRoute route) {
        // Before JOINED, and after LEFT or ERROR, a route change acquires nothing.
        if (!inCall) return;
        boolean video = hasLocalVideo();
        if (AudioRoute.ROUTE_PHONE.equals(route)) {
            // The screen lock is released before the proximity sensor is acquired, so at most one
            // of the two is held.
            screen.release();
            proximity.acquire(video);
        } else {
            proximity.release();
            // Off the earpiece, the screen is held only while the local video runs.
            if (video) screen.acquire(true);
            else screen.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        if (ConferenceStatus.JOINED.equals(event.state)) {
            inCall = true;
            // The current route is applied on joining, since no route change may follow.
            updateSensors(CalvofenSDK.audio().currentRoute());
        } else if (ConferenceStatus.LEFT.equals(event.state) || ConferenceStatus.ERROR.equals(event.state)) {
            // inCall is cleared before releasing, so a concurrent updateSensors returns early
            // instead of acquiring again. Other statuses leave both locks as they are.
            inCall = false;
            screen.release();
            proximity.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoStateEvent event) {
        // A video start or stop is re-evaluated against the current route. Outside a call,
        // updateSensors does nothing.
        updateSensors(CalvofenSDK.audio().currentRoute());
    }
}
