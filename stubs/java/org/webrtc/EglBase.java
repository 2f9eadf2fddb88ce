/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

/**
 * An EGL context holder; its context is shared by the capturers and the renderers.
 */
public interface EglBase {
    EglBaseInteracts.Context getEglBaseContext();

    void release();
}
