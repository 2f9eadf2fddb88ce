/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

/**
 * The Java side of a native video source, known by its native pointer.
 */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    /**
     * Ignores nativeSource, unlike WebRTC's.
     */
    public VideoSource(long nativeSource) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
