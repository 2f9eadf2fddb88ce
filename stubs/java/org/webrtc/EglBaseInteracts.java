/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

/**
 * The fork's factory of EglBase instances and the type of their context.
 */
public class EglBaseInteracts {
    public static final int[] CONFIG_PIXEL_BUFFER = {};

    /**
     * An EGL context that capturers and renderers share.
     */
    public interface Context {
    }

    private EglBaseInteracts() {
    }

    public static EglBase createEgl10(int[] configAttributes) {
        return create();
    }

    public static EglBase createEgl14(int[] configAttributes) {
        return create();
    }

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
}
