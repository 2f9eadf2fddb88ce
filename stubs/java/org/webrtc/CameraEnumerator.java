/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

/**
 * Lists the device's cameras and makes capturers for them.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
