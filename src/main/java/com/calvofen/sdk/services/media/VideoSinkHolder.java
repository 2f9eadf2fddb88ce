package com.calvofen.sdk.services.media;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.media.MediaSDK;

import org.webrtc.VideoSink;

/**
 * A video sink and the stream shown in it. It equals its sink, so a service finds the holder of a
 * sink it is given.
 */
public class VideoSinkHolder {
    private VideoSink videoSink;
    private MediaStream mediaStream;

    public VideoSinkHolder(VideoSink videoSink) {
        this.videoSink = videoSink;
    }

    public void attach(MediaSDK media, MediaStream mediaStream) {
        // The stream is kept only when attaching succeeded, so unattach never detaches a stream
        // that was not attached.
        if (null != videoSink && media.attachMediaStream(videoSink, mediaStream)) {
            this.mediaStream = mediaStream;
        }
    }

    /**
     * Without media the stream is only forgotten.
     */
    public void unattach(MediaSDK media) {
        if (null != media && null != videoSink && null != mediaStream) {
            media.unattachMediaStream(videoSink, mediaStream);
        }
        // The stream is forgotten even when nothing could be detached.
        mediaStream = null;
    }

    public boolean hasVideoSink() {
        return null != videoSink;
    }

    public void clear() {
        videoSink = null;
        mediaStream = null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // A holder whose sink is null equals nothing but itself.
        if (other instanceof VideoSinkHolder) return null != videoSink && videoSink == ((VideoSinkHolder) other).videoSink;
        return null != videoSink && videoSink == other;
    }

    @Override
    public int hashCode() {
        // This is the identity hash of the sink, matching equals, which compares sinks by
        // reference.
        return System.identityHashCode(videoSink);
    }
}
