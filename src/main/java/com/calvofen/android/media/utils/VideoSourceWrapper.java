package com.calvofen.android.media.utils;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * A running capturer with the video source it feeds, that source's native pointer and the texture
 * helper the capturer draws into.
 */
public class VideoSourceWrapper {
    public VideoCapturer videoCapturer;
    public VideoSource capturerVideoSource;
    /**
     * Native pointer of capturerVideoSource; whoever reassigns either field must update the other
     * so that the two still match.
     */
    public long capturerNativeSource;
    public SurfaceTextureHelper surfaceTextureHelper;

    public VideoSourceWrapper(VideoCapturer videoCapturer, VideoSource capturerVideoSource, long capturerNativeSource,
                              SurfaceTextureHelper surfaceTextureHelper) {
        this.videoCapturer = videoCapturer;
        this.capturerVideoSource = capturerVideoSource;
        this.capturerNativeSource = capturerNativeSource;
        this.surfaceTextureHelper = surfaceTextureHelper;
    }
}
