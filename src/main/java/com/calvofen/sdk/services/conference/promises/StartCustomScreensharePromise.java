/*
 * Starts a screen share from a capturer supplied by a VideoCapturerProvider, then tells the server
 * and builds the media answer from its reply. The screen share flag on the conference information
 * is set before the request; if the request or answer fails, the flag is cleared, the capturer is
 * stopped and a StartScreenShareAnswerEvent(false) is posted.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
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
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class StartCustomScreensharePromise extends AbstractPromiseable<Boolean, IRestApiScreenShare> {

    private static final String TAG = StartCustomScreensharePromise.class.getSimpleName();

    /**
     * Source of the capturer with its width, height and frame rate; it is told when a capturer is
     * disposed after a failed start.
     */
    private final VideoCapturerProvider videoCapturerProvider;

    public StartCustomScreensharePromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiScreenShare hook, ConferenceInformation information, EventBus eventBus, VideoCapturerProvider videoCapturerProvider) {
        super(parent, deviceService, hook, information, eventBus);
        this.videoCapturerProvider = videoCapturerProvider;
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiScreenShare hook) {
        return new Promise<>((solver) -> {
            final ConferenceInformation information = getInformation();
            final MediaSDK media = getMedia();
            if (null == media) {
                Promise.reject(solver, new MediaEngineException("Invalid media session"));
                return;
            }

            // When not in a conference, video and screen capture are both stopped before
            // rejecting.
            if (null == information || !getParent().isInConference()) {
                media.stopVideo();
                media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }
            String conferenceId = information.getConference().getId();
            // A share already on resolves true without creating another capturer or sending a
            // request, so a repeated call does nothing more.
            if (information.isScreenShareOn()) {
                solver.resolve(true);
                return;
            }

            VideoCapturerBundle videoCapturerBundle = videoCapturerProvider.createVideoCapturer(null);
            // If the engine refuses the capturer, the promise is rejected and the capturer, when
            // one was created, is handed back to the provider for disposal.
            if (!getMedia().startScreenCapturer(videoCapturerBundle.videoCapturer, videoCapturerBundle.width, videoCapturerBundle.height, videoCapturerBundle.frameRate)) {
                Promise.reject(solver, new MediaEngineException("Could not initiate screenshare"));
                if (videoCapturerBundle.videoCapturer != null) {
                    videoCapturerProvider.onVideoCapturerDisposed(videoCapturerBundle.videoCapturer);
                }
                return;
            }

            // Marked on before the request, so a call made while it is pending resolves true at
            // the check above.
            information.setScreenShareOn(true);
            HttpHelper.promise(hook.startScreenShare(conferenceId), ServerErrorOrigin.START_SCREENSHARE)
                    .then((ThenPromise<HttpHelper.HttpAnswer, Boolean>) result -> {
                        MediaResponse response = (MediaResponse) result.object;
                        // build the local media answer from the server's description
                        return createMediaAnswer(response.participantId, response.description, response.candidates);
                    })
                    .then((ThenVoid<Boolean>) solver::resolve)
                    .error((e) -> {
                        // Undoes the start: the capturer is stopped and the flag cleared so a
                        // later call can try again, and listeners are told the share did not
                        // start.
                        media.stopScreenCapturer();
                        information.setScreenShareOn(false);
                        getEventBus().post(new StartScreenShareAnswerEvent(false));
                        solver.reject(e);
                    });
        });
    }
}
