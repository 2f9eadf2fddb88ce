package com.calvofen.android.media.utils;

import androidx.annotation.Nullable;

import org.webrtc.VideoCapturer;

/**
 * Makes the capturers the media engine starts, and takes them back once the engine is done with
 * them.
 */
public interface VideoCapturerProvider {
    /**
     * @param name the device to capture, or null to let the provider choose
     * @return a bundle whose capturer is null when there is nothing to capture
     */
    VideoCapturerBundle createVideoCapturer(@Nullable String name);

    /**
     * Called with the capturer of a bundle this provider made, once the engine no longer uses it.
     */
    void onVideoCapturerDisposed(VideoCapturer videoCapturer);
}
