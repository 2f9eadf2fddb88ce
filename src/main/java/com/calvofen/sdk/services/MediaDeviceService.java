/*
 * Owns the single active media engine and the local camera capturer, and routes video sinks onto
 * media streams. The constructor builds the capturer provider and picks a camera enumerator by
 * Android version, defaulting to the front camera. It also registers this service with ViewFactory
 * so that views reach media through it. The package-level createMedia and releaseMedia bracket a
 * session: create sets the media field. Release clears the sinks, asks audio to reconnect normal
 * media output, clears the capturer, nulls the field and stops the old engine. Sinks are attached
 * through VideoSinkHolder wrappers kept in a copy-on-write list, and updateSDP forwards to the
 * video adapter.
 */
package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Build;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraEnumeratorPreLollipopWrapper;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;
import com.calvofen.sdk.services.media.VideoAdapter;
import com.calvofen.sdk.services.media.VideoSinkHolder;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.Validate;
import com.calvofen.sdk.views.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoSink;

/**
 * Service that handle the Media Device association
 * Service accessible through CalvofenSDK.mediaDevice()
 */
public class MediaDeviceService extends AbstractCalvofenService {
    /**
     * Null between sessions. hasMedia, attachMediaStream, switchCamera and getEglContext all
     * depend on createMedia having set it.
     */
    private MediaSDK media;

    private CameraContext enumerator;
    private VideoAdapter videoAdapter;
    private CameraCapturerProvider defaultCapturerProvider;
    /**
     * One holder per sink, matched with holder.equals(videoSink). Because the list is
     * copy-on-write, the loops in getOrCreate and releaseMedia iterate a snapshot, and additions
     * made during a loop do not disturb it.
     */
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders;
    /**
     * Read only inside createMedia, so setting it takes effect for the next media created, not the
     * current one.
     */
    private AbstractNativeMediaCryptoCallback mediaCryptoCallback;
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;

    public MediaDeviceService(SdkEnvironmentHolder holder) {
        super(holder);

        defaultCapturerProvider = new CameraCapturerProvider(holder.calvofenSdk.getApplicationContext());
        videoSinkHolders = new CopyOnWriteArrayList<>();

        // Devices at or above Lollipop get the Lollipop enumerator wrapper, and older ones the
        // pre-Lollipop wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enumerator = new CameraEnumeratorLollipopWrapper(holder.calvofenSdk.getApplicationContext());
        } else {
            enumerator = new CameraEnumeratorPreLollipopWrapper(holder.calvofenSdk.getApplicationContext());
        }
        enumerator.setDefaultCameraFront(true);
        // Views created by ViewFactory call back into this instance for the EGL context, the media
        // check and sink attachment.
        ViewFactory.set(new ViewFactory.MediaProvider() {
            @Override
            public EglBase.Context getEglContext() {
                return MediaDeviceService.this.getEglContext();
            }

            @Override
            public boolean hasMedia() {
                return MediaDeviceService.this.hasMedia();
            }

            @Override
            public boolean attachMediaStream(MediaStream mediaStream, VideoSink videoSink) {
                return MediaDeviceService.this.attachMediaStream(mediaStream, videoSink);
            }

            @Override
            public void unAttachMediaStream(VideoSink videoSink) {
                MediaDeviceService.this.unAttachMediaStream(videoSink);
            }
        });

        // Setting a default adapter here means updateSDP has a target unless null is set later.
        setVideoAdapter(new DefaultVideoAdapter());
    }

    /**
     * Check if there is actually a media that is ready to be used
     *
     * @return true if we can use the media, false otherwise
     */
    public boolean hasMedia() {
        return null != media;
    }

    public MediaSDK getMedia() {
        return media;
    }

    public EglBase.Context getEglContext() {
        return Opt.of(media)
                .then(MediaEngine::getEglBase)
                .then(EglBase::getEglBaseContext)
                .orNull();
    }

    /**
     * Set the callback for media crypto module
     */
    public void setCryptoCallback(AbstractNativeMediaCryptoCallback mediaCryptoCallback) {
        this.mediaCryptoCallback = mediaCryptoCallback;
    }

    public boolean attachMediaStream(MediaStream mediaStream, VideoSink videoSink) {
        // Attaching fails without media. No holder is created for the sink in that case.
        if (null == media) return false;

        VideoSinkHolder holder = getOrCreate(videoSink);
        if (null == holder) return false;

        // Detaches whatever the sink held before, then attaches the new stream to the same holder.
        unAttachMediaStream(videoSink);
        holder.attach(media, mediaStream);
        return true;
    }

    public boolean unAttachMediaStream(VideoSink videoSink) {
        // This goes through getOrCreate, so unattaching a sink never seen before registers a new
        // holder for it. It returns false only for a null sink, and media is passed to unattach
        // even when null.
        VideoSinkHolder holder = getOrCreate(videoSink);
        if (null == holder) return false;

        holder.unattach(media);
        return true;
    }

    /**
     * Switch the camera used
     *
     * @return the promise that retrieve a success state - true if the next camera is actually front
     */
    public Promise<Boolean> switchCamera() {
        return new Promise<>((resolve, reject) -> {
            // Checks that a media exists before asking the capturer provider to switch.
            Validate.notNull(getMedia(), "media");
            defaultCapturerProvider.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean front) {
                    resolve.resolve(front);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    // A switch error also resolves with false, the same value a switch to a
                    // non-front camera gives. The reject handle is not used.
                    resolve.resolve(false);
                }
            });
        });
    }

    /**
     * Only the Camera stream type has a capturer provider. Every other type returns null.
     */
    public CameraCapturerProvider getVideoCapturerProvider(MediaStreamType mediaStreamType) {
        switch (mediaStreamType) {
            case Camera:
                return defaultCapturerProvider;
            default:
                return null;
        }
    }

    public CameraContext getCameraContext() {
        return enumerator;
    }

    /**
     * Returns null only for a null sink. Otherwise it returns the first holder equal to the sink,
     * or appends and returns a new one.
     */
    private VideoSinkHolder getOrCreate(VideoSink videoSink) {
        if (null == videoSink) return null;

        for (VideoSinkHolder holder : videoSinkHolders) {
            if (holder.equals(videoSink)) {
                return holder;
            }
        }

        VideoSinkHolder holder = new VideoSinkHolder(videoSink);
        videoSinkHolders.add(holder);
        return holder;
    }

    /**
     * Release the video sinks, the camera capturer and the current media
     */
    Promise<Boolean> releaseMedia() {
        return new Promise<>((Solver<Boolean> solver) -> {
            // Holders with a sink are cleared first, then the whole list is emptied, so later
            // attaches start from fresh holders.
            for (VideoSinkHolder holder : videoSinkHolders) {
                if (holder.hasVideoSink()) {
                    holder.clear();
                }
            }

            videoSinkHolders.clear();

            //need to ensure that the output is reinitialized to normal audio
            if (null != media) {
                // The audio reconnection is started but not awaited. The release promise resolves
                // without it, and its errors are only printed.
                CalvofenSDK.audio().enumerateDevices()
                        .then((ThenPromise<List<MediaDevice>, Object>) devices -> {

                            MediaDevice mediaDevice = null;

                            // A null device list is treated as empty. If several devices are
                            // NORMAL_MEDIA, the last one in the list is connected.
                            for (MediaDevice device : Opt.of(devices).or(new ArrayList<>())) {
                                if (DeviceType.NORMAL_MEDIA.equals(device.deviceType())) {
                                    mediaDevice = device;
                                }
                            }

                            if (null != mediaDevice) {
                                return CalvofenSDK.audio().connect(mediaDevice);
                            } else {
                                // With no normal media device, the chain resolves true and audio
                                // is left as it is.
                                return Promise.resolve(true);
                            }
                        })
                        .then(result -> {
                        })
                        .error(Throwable::printStackTrace);
            }

            if (null != defaultCapturerProvider)
                defaultCapturerProvider.clear();

            // The field is cleared before stopping the old engine, so hasMedia is false and new
            // attaches fail while stop runs. The promise resolves with stop()'s result, or with
            // true when there was no media.
            MediaEngine old = media;
            media = null;

            if (null != old)
                solver.resolve(old.stop());
            else
                solver.resolve(true);
        });
    }

    /**
     * Create a media using the given parameters
     */
    void createMedia(Context context,
                     String conferenceId,
                     MediaEngine.StreamListener streamListener,
                     boolean local_audio,
                     boolean local_video,
                     boolean useMegaphone) throws MediaEngineException {
        // Replaces the field without stopping any previous engine. It wires in the current default
        // capturer provider and crypto callback, and any MediaEngineException from the constructor
        // propagates to the caller.
        media = new MediaSDK(
                context,
                conferenceId,
                defaultCapturerProvider,
                streamListener,
                local_audio,
                local_video,
                useMegaphone,
                mediaCryptoCallback
        );
    }

    void setVideoAdapter(VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    void updateSDP(String sdp) {
        // An SDP is silently ignored when the adapter is null.
        if (null != videoAdapter) {
            videoAdapter.updateSDP(sdp);
        }
    }

    private void setDefaultCameraCapturer(CameraCapturerProvider defaultCapturerProvider) {
        this.defaultCapturerProvider = defaultCapturerProvider;
    }

    /**
     * @deprecated Always returns false
     */
    @Deprecated
    public boolean isAudio3DEnabled() {
        return false;
    }

    /**
     * @deprecated Always returns false
     */
    @Deprecated
    public boolean setAudio3DEnabled(boolean audio3DEnabled) {
        return false;
    }
}
