package com.calvofen.android.media;

import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * A peer's media stream: its label and tracks. A stream that the media engine announces is read
 * from its native stream at once, since the native stream lives only during that announcement; a
 * pointer of 0 makes a stream with no label and no track.
 */
public class MediaStream {
    private final String peerId;
    private final MediaStreamType type;
    private String label;
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<VideoTrack> videoTracks = new ArrayList<>();

    public MediaStream(String peerId, long nativeDvcMediaStreamPointer) {
        // With no type given, the stream counts as a camera stream.
        this(peerId, nativeDvcMediaStreamPointer, MediaStreamType.Camera);
    }

    public MediaStream(String peerId, long nativeDvcMediaStreamPointer, MediaStreamType type) {
        this.peerId = peerId;
        this.type = type;
        // Pointer 0 skips every native read, so the label stays null and both track lists stay
        // empty.
        if (0 != nativeDvcMediaStreamPointer) {
            label = nativeLabel(nativeDvcMediaStreamPointer);
            // false asks the native side for the audio track ids, and true for the video ones.
            for (String id : nativeTrackIds(nativeDvcMediaStreamPointer, false)) {
                audioTracks.add(new AudioTrack(id));
            }
            for (String id : nativeTrackIds(nativeDvcMediaStreamPointer, true)) {
                videoTracks.add(new VideoTrack(id));
            }
        }
    }

    public String peerId() {
        return peerId;
    }

    public String label() {
        return label;
    }

    /**
     * The label can be replaced after construction, for example on a stream built from pointer 0.
     */
    public void label(String label) {
        this.label = label;
    }

    /**
     * Returns the live list, so a caller that changes it changes the stream.
     */
    public List<AudioTrack> audioTracks() {
        return audioTracks;
    }

    public List<VideoTrack> videoTracks() {
        return videoTracks;
    }

    public MediaStreamType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MediaStream{peerId=" + peerId + ", label=" + label + ", type=" + type
                + ", audio=" + audioTracks.size() + ", video=" + videoTracks.size() + '}';
    }

    private static native String nativeLabel(long nativeDvcMediaStreamPointer);

    private static native String[] nativeTrackIds(long nativeDvcMediaStreamPointer, boolean video);
}
