package com.calvofen.sdk.views;

import com.calvofen.android.media.MediaStream;

import org.webrtc.EglBase;
import org.webrtc.VideoSink;

/**
 * Gives the views that render streams the media they render with.
 */
public class ViewFactory {
    /**
     * This is static and shared by every view; each call to set replaces the earlier provider.
     */
    private static MediaProvider mediaProvider;

    private ViewFactory() {
    }

    /**
     * What a view needs of the media: the EGL context and attaching a stream to its sink.
     */
    public interface MediaProvider {
        EglBase.Context getEglContext();

        boolean hasMedia();

        /**
         * Note the argument order here, stream first and then sink, which is the reverse of
         * MediaSDK.attachMediaStream.
         */
        boolean attachMediaStream(MediaStream mediaStream, VideoSink videoSink);

        void unAttachMediaStream(VideoSink videoSink);
    }

    public static void set(MediaProvider provider) {
        mediaProvider = provider;
    }

    /**
     * Null until a MediaDeviceService is built.
     */
    public static MediaProvider getMediaProvider() {
        return mediaProvider;
    }
}
