package com.calvofen.sdk.media.camera;

import android.content.Context;

import org.webrtc.Camera2Enumerator;

/**
 * The cameras of the Camera2 API (Lollipop and later).
 */
public class CameraEnumeratorLollipopWrapper extends CameraContext {
    /**
     * The Camera2 enumerator is built with the context.
     */
    public CameraEnumeratorLollipopWrapper(Context context) {
        super(new Camera2Enumerator(context));
    }
}
