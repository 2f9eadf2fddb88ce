/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

/**
 * An EGL context holder; its context is shared by the capturers and the renderers.
 */
public interface EglBase {
    int[] CONFIG_PIXEL_BUFFER = {};

    /**
     * An EGL context that capturers and renderers share.
     */
    interface Context {
    }

    static EglBase createEgl10(int[] configAttributes) {
        return create();
    }

    static EglBase createEgl14(int[] configAttributes) {
        return create();
    }

    /**
     * Ignores the config and holds no EGL context, unlike WebRTC's.
     */
    private static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
