package com.calvofen.sdk.services.screenshare;

import android.content.Intent;
import android.media.projection.MediaProjection;

import org.webrtc.ScreenCapturerAndroid;

/**
 * The screen capturer used from Android 10 on, where a media projection runs with a foreground
 * service.
 */
public class ScreenCapturerForegroundAndroid extends ScreenCapturerAndroid {

    /**
     * This adds nothing to the WebRTC capturer; the intent is the result data of the screen
     * capture permission request.
     */
    public ScreenCapturerForegroundAndroid(Intent mediaProjectionPermissionResultData,
                                           MediaProjection.Callback mediaProjectionCallback) {
        super(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }
}
