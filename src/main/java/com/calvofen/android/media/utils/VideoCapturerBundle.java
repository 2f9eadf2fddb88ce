package com.calvofen.android.media.utils;

import org.webrtc.VideoCapturer;

/**
 * A capturer and the size and frame rate it is to capture at.
 */
public class VideoCapturerBundle {
    public VideoCapturer videoCapturer;
    public int width;
    public int height;
    public int frameRate;

    /**
     * Nothing is checked: the capturer may be null, and the size and rate are taken as given.
     */
    public VideoCapturerBundle(VideoCapturer videoCapturer, int width, int height, int frameRate) {
        this.videoCapturer = videoCapturer;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
