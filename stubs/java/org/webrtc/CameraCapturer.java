/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

import java.util.Arrays;

/**
 * A capturer of one of the enumerator's cameras. It captures nothing; switching moves it to the
 * enumerator's next camera.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;

    CameraCapturer(String deviceName, CameraEnumerator enumerator) {
        this.deviceName = deviceName;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext,
                           CapturerObserver capturerObserver) {
    }

    /**
     * Unlike WebRTC, starting opens no camera and gives the observer no frames.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
