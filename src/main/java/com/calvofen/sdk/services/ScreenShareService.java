/*
 * Starts and stops the local participant's screen share in the current conference. Both start
 * paths read the current conference and pass it to a promise object whose createPromise does the
 * work. They also pass the conference and media device services, the screen share REST interface
 * and the bus. Stopping checks for a conference and media, and resolves false if no share is on.
 * Otherwise it stops the capturer, clears the share flag and asks the server to stop. The server's
 * media response is then fed to createMediaAnswer, whose result settles the promise.
 */
package com.calvofen.sdk.services;

import android.content.Intent;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.promises.StartCustomScreensharePromise;
import com.calvofen.sdk.services.conference.promises.StartScreensharePromise;
import com.calvofen.sdk.utils.HttpHelper;

/**
 * The local participant's screen share in the current conference: from the system's screen
 * capture, or from a capturer the app provides.
 * Service accessible through CalvofenSDK.screenShare()
 */
public class ScreenShareService extends AbstractCalvofenService {

    public ScreenShareService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    /**
     * Shares the screen that the media projection's permission result (the Intent) grants.
     */
    public Promise<Boolean> startScreenShare(Intent permissionResultData, int width, int height) {
        // The current conference is read when this method is called, not when the promise runs. It
        // may be null and is handed to the promise object as is.
        ConferenceInformation information = CalvofenSDK.conference().getCurrentConference();
        return new StartScreensharePromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiScreenShare.class),
                information, getEventBus(), permissionResultData, width, height).createPromise();
    }

    /**
     * Shares what the provider's capturer captures.
     */
    public Promise<Boolean> startScreenShare(VideoCapturerProvider videoCapturerProvider) {
        ConferenceInformation information = CalvofenSDK.conference().getCurrentConference();
        return new StartCustomScreensharePromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiScreenShare.class),
                information, getEventBus(), videoCapturerProvider).createPromise();
    }

    /**
     * Stops the capture and tells the server; resolves false when nothing is shared.
     */
    public Promise<Boolean> stopScreenShare() {
        ConferenceService conferenceService = CalvofenSDK.conference();
        ConferenceInformation information = conferenceService.getCurrentConference();
        return new Promise<>(solver -> {
            MediaSDK media = CalvofenSDK.mediaDevice().getMedia();
            // Each of three cases raises NotInConferenceException: no current conference, no
            // media, or the conference service reporting it is not in a conference.
            if (null == information || null == media || !conferenceService.isInConference()) throw new NotInConferenceException();
            if (!information.isScreenShareOn()) {
                solver.resolve(false);
                return;
            }
            // The capture and the flag are cleared before the server answers, so the share stays
            // stopped locally even if the request fails.
            media.stopScreenCapturer();
            information.setScreenShareOn(false);
            // The request goes to the service for this conference. The answer's participant id,
            // description and candidates become a media answer whose Boolean resolves the promise.
            // HTTP failures carry STOP_SCREENSHARE as their origin, and any error along the chain
            // rejects.
            HttpHelper.promise(getServiceForConference(information, IRestApiScreenShare.class).stopScreenShare(information.getConference().getId()), ServerErrorOrigin.STOP_SCREENSHARE)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) answer -> conferenceService.createMediaAnswer(
                            answer.object.participantId, answer.object.description, answer.object.candidates))
                    .then((ThenVoid<Boolean>) solver::resolve)
                    .error(solver::reject);
        });
    }
}
