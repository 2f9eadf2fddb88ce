/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc.audio;

/**
 * The fork's process-wide gate on the microphone's recording thread.
 */
public class WebRtcOverrideRecordThread {
    private static volatile boolean microphoneActive = true;

    private WebRtcOverrideRecordThread() {
    }

    public static void activateMicrophone(boolean active) {
        microphoneActive = active;
    }
}
