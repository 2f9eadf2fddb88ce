package com.calvofen.sdk.media.camera;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

/**
 * Makes the camera capturers the media engine starts, and switches the running one between the
 * device's cameras.
 */
public class CameraCapturerProvider implements VideoCapturerProvider {
    /**
     * Every capturer made here goes to the media engine with 1280x720 at 30 frames per second.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final int FRAME_RATE = 30;

    private final CameraContext cameraContext;
    private CameraVideoCapturer capturer;

    public CameraCapturerProvider(Context context) {
        // Camera2 needs API 21 (Lollipop); older devices list their cameras through the legacy
        // Camera API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraContext = new CameraEnumeratorLollipopWrapper(context);
        } else {
            cameraContext = new CameraEnumeratorPreLollipopWrapper(context);
        }
    }

    /**
     * A capturer of the named camera, or of the default one when the name is null; its capturer
     * is null when there is no such camera.
     */
    @Override
    public VideoCapturerBundle createVideoCapturer(@Nullable String name) {
        String deviceName = null != name ? name : cameraContext.defaultDeviceName();
        // Kept so switchCamera can find the running capturer. Each call replaces it, and an
        // unknown camera stores null.
        capturer = null != deviceName ? cameraContext.createCapturer(deviceName) : null;
        return new VideoCapturerBundle(capturer, WIDTH, HEIGHT, FRAME_RATE);
    }

    @Override
    public void onVideoCapturerDisposed(VideoCapturer videoCapturer) {
        // Only the capturer made last is forgotten; disposing an older one leaves the current one
        // in place.
        if (capturer == videoCapturer) capturer = null;
    }

    /**
     * Moves the running capturer to the next camera; fails when no camera runs.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        // Read once, so the null check and the switch use the same capturer even if the field is
        // cleared meanwhile.
        CameraVideoCapturer current = capturer;
        if (null == current) {
            handler.onCameraSwitchError("No camera is capturing.");
        } else {
            current.switchCamera(handler);
        }
    }

    /**
     * Forgets the running capturer; the media engine stops and disposes it.
     */
    public void clear() {
        // Does not stop the capturer; switchCamera reports an error until a new capturer is made.
        capturer = null;
    }
}
