/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Told whether the camera switched to is front facing, or why the switch failed.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Told of the camera's events; the stand-in has none.
     */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
