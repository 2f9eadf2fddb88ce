/*
 * Starts sharing the device screen in the current conference. It builds an Android screen capturer
 * from the projection Intent, starts it in the local media engine, marks the conference
 * information as sharing, then asks the server to start screen share and applies its media answer.
 * The screen-share flag on ConferenceInformation is both a guard and an abort signal: if it is
 * already on, the promise resolves at once, and if it is cleared while the request is pending, the
 * result becomes a failure. The canceled field links the capturer's projection callback to the
 * start logic, so a failed start is not followed by a stop from that callback.
 */
package com.calvofen.sdk.services.conference.promises;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.StartScreenShareAnswerEvent;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.screenshare.ScreenCapturerForegroundAndroid;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public class StartScreensharePromise extends AbstractPromiseable<Boolean, IRestApiScreenShare> {

    private static final String TAG = StartScreensharePromise.class.getSimpleName();
    /**
     * Projection permission result, passed straight to the capturer constructor.
     */
    private final Intent intent;
    /**
     * Capture size handed to the media engine when the capturer starts, together with a frame rate
     * of 20.
     */
    private final int width;
    private final int height;
    /**
     * Set once the capturer could not be started; the projection onStop callback then leaves the
     * engine's capturer alone.
     */
    private boolean canceled = false;

    public StartScreensharePromise(ConferenceService conferenceService,
                                   MediaDeviceService mediaDeviceService,
                                   IRestApiScreenShare api,
                                   ConferenceInformation information,
                                   EventBus eventBus,
                                   Intent intent,
                                   int width,
                                   int height) {
        super(conferenceService, mediaDeviceService, api, information, eventBus);
        this.intent = intent;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a capturer whose projection callback stops the engine's screen capturer when the
     * projection ends, unless canceled is set. On Android Q and later the foreground variant is
     * used, from Lollipop up to Q the WebRTC one, and below Lollipop null, which createPromise
     * treats as a failed start.
     */
    @Nullable
    private VideoCapturer startScreenCapturer(Intent intent, int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    // The media is read again when the projection stops, so the callback acts on
                    // whatever engine is current then and does nothing when there is none.
                    MediaEngine media = getMedia();

                    if (!canceled) {
                        if (null != media) media.stopScreenCapturer();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new ScreenCapturerForegroundAndroid(intent, mediaProjectionCallback);
            } else {
                return new ScreenCapturerAndroid(intent, mediaProjectionCallback);
            }
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiScreenShare service) {
        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            // Without a media engine there is nothing to clean up, so this rejects at once.
            // Outside a conference, the engine's video and capturer are stopped first so no local
            // capture keeps running.
            if (null == media) {
                Promise.reject(solver, new MediaEngineException("Invalid media session"));
                return;
            } else if (null == information || !getParent().isInConference()) {
                media.stopVideo();
                media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            String conferenceId = information.getConference().getId();

            // A second start while sharing resolves true without touching the engine or the
            // server.
            if (information.isScreenShareOn()) {
                //let's not fail, just faking the media stack
                solver.resolve(true);
                return;
            }

            VideoCapturer capturer = startScreenCapturer(intent, StartScreensharePromise.this.width, StartScreensharePromise.this.height);

            // Example: if the engine refuses the capturer, canceled becomes true and the promise
            // rejects before the screen-share flag is set or any request is sent.
            if (capturer == null || !getMedia().startScreenCapturer(capturer, this.width, this.height, 20)) {
                canceled = true;
                Promise.reject(solver, new MediaEngineException("Could not initiate screenshare"));
                return;
            }

            // The flag is raised before the request so a concurrent stop can clear it; the check
            // after the answer relies on this order.
            information.setScreenShareOn(true);

            // START_SCREENSHARE tags server errors. The response is cast to MediaResponse, and its
            // answer fields go through createMediaAnswer, whose Boolean result becomes item.
            HttpHelper.promise(service.startScreenShare(conferenceId), ServerErrorOrigin.START_SCREENSHARE)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                        MediaResponse restAnswer = (MediaResponse) result.object;
                        return createMediaAnswer(restAnswer.participantId, restAnswer.description, restAnswer.candidates);
                    })
                    .then(item -> {
                        if (!information.isScreenShareOn()) {
                            //the screenshare was stopped while the request was pending
                            error(new Throwable("start Screenshare operation aborted"), information, media, solver);
                            return;
                        }
                        // item is the Boolean from createMediaAnswer, passed to the caller
                        // unchanged.
                        solver.resolve(item);
                    })
                    .error((throwable) -> {
                        // Request, cast and answer failures all go through the same cleanup as an
                        // abort.
                        error(throwable, information, media, solver);
                    });
        });
    }

    /**
     * Undoes the start: it stops the capturer, clears the shared flag, posts a
     * StartScreenShareAnswerEvent with false for listeners, and rejects with a fixed aborted
     * message. The caller therefore receives that message rather than the throwable passed in.
     */
    private void error(Throwable e, ConferenceInformation information, MediaSDK media, Solver<Boolean> solver) {
        media.stopScreenCapturer();
        information.setScreenShareOn(false);
        getEventBus().post(new StartScreenShareAnswerEvent(false));
        solver.reject(new Throwable("start Screenshare operation aborted"));
    }
}
