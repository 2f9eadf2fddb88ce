package com.calvofen.sdk.media.camera;

import androidx.annotation.Nullable;

import java.util.Arrays;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * The device's cameras, as one of WebRTC's camera enumerators lists them.
 */
public abstract class CameraContext {
    /**
     * Shared by every camera context, so the side chosen on the one the media device service
     * holds is the side the capturer provider opens.
     */
    private static volatile boolean defaultCameraFront = true;

    private final CameraEnumerator enumerator;

    protected CameraContext(CameraEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    /**
     * Chooses the side of the camera opened when none is named.
     */
    public void setDefaultCameraFront(boolean front) {
        defaultCameraFront = front;
    }

    /**
     * The first camera on the default side, else the first camera, else null.
     */
    @Nullable
    String defaultDeviceName() {
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            // When no camera is on the default side, such as front chosen on a device with only
            // back cameras, the first listed camera is used.
            if (enumerator.isFrontFacing(name) == defaultCameraFront) return name;
        }
        return names.length > 0 ? names[0] : null;
    }

    /**
     * The first front camera, or null when there is none.
     */
    @Nullable
    public String getFrontCameraName() {
        return firstCamera(true);
    }

    /**
     * The first back camera, or null when there is none.
     */
    @Nullable
    public String getBackCameraName() {
        return firstCamera(false);
    }

    /**
     * When a side has several cameras, the enumerator's order decides which one is used.
     */
    @Nullable
    private String firstCamera(boolean front) {
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name) == front) return name;
        }
        return null;
    }

    /**
     * A capturer of the named camera, or null when there is no such camera.
     */
    @Nullable
    CameraVideoCapturer createCapturer(String name) {
        // Checked first, so an unknown name gives null instead of reaching the enumerator.
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(name)) return null;
        return enumerator.createCapturer(name, null);
    }
}
