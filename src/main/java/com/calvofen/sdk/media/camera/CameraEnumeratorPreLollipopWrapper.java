package com.calvofen.sdk.media.camera;

import android.content.Context;

import org.webrtc.Camera1Enumerator;

/**
 * The cameras of the legacy Camera API (before Lollipop).
 */
public class CameraEnumeratorPreLollipopWrapper extends CameraContext {
    /**
     * The legacy enumerator is built without the context.
     */
    public CameraEnumeratorPreLollipopWrapper(Context context) {
        super(new Camera1Enumerator());
    }
}
