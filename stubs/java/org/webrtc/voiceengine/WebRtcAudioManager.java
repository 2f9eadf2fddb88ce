/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc.voiceengine;

/**
 * Process-wide settings of the legacy audio device module.
 */
public class WebRtcAudioManager {
    /**
     * Nothing reads these, unlike WebRTC's audio module.
     */
    private static volatile boolean stereoOutput;
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    private WebRtcAudioManager() {
    }

    public static void setStereoOutput(boolean enable) {
        stereoOutput = enable;
    }

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
