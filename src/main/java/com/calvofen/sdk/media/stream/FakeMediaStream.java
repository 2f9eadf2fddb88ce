/*
 * A camera-typed stream that represents a participant whether or not a real stream exists,
 * wrapping an optional parent stream. Audio is reported by a flag rather than by real tracks.
 * Video comes from the parent but is exposed only when the conference reports video possibly
 * enabled for this peer, or the peer is the local participant. Peer id and label fall back from
 * the parent to the base stream and then to an empty string.
 */
package com.calvofen.sdk.media.stream;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

public class FakeMediaStream extends MediaStream {
    private ArrayList<AudioTrack> tracks = new ArrayList<>();

    private MediaStream parent;
    private boolean audio = false;

    public FakeMediaStream(String peerId, MediaStream stream, boolean audio) {
        super(peerId, 0);
        this.audio = audio;
        this.parent = stream;

        // The single null entry is a placeholder, so audioTracks().size() is 1 when audio is on
        // and 0 when it is off.
        tracks.add(null);
    }

    public void set(boolean audio) {
        this.audio = audio;
    }

    public void set(MediaStream parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return "FakeMediaStream{" +
                "tracks=" + tracks +
                ", parent=" + parent +
                ", audio=" + audio +
                '}';
    }

    @Override
    public List<AudioTrack> audioTracks() {
        return audio ? tracks : new ArrayList<>();
    }

    @Override
    public List<VideoTrack> videoTracks() {
        // Example: for a remote peer whose video is not possibly enabled, this returns an empty
        // list even if the parent has video tracks.
        boolean allowed = CalvofenSDK.conference().isVideoPossiblyEnabled(peerId());
        boolean isSelf = peerId().equals(CalvofenSDK.session().getParticipantId());

        if (allowed || isSelf) {
            return
                    Opt.of(parent).then(MediaStream::videoTracks).or(new ArrayList<>());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Skips the conference check, so callers can tell whether the parent really carries video.
     */
    public List<VideoTrack> underlyingVideoTracks() {
        return Opt.of(parent).then(MediaStream::videoTracks).or(new ArrayList<>());
    }

    @Override
    public String peerId() {
        String peerId = Opt.of(parent).then(MediaStream::peerId).orNull();
        if (null == peerId) peerId = super.peerId();
        return null == peerId ? "" : peerId;
    }

    @Override
    public String label() {
        String label = Opt.of(parent).then(MediaStream::label).orNull();
        if (null == label) label = super.label();
        return null == label ? "" : label;
    }

    @Override
    public void label(String label) {
        if (null != parent) {
            parent.label(label);
        }
        super.label(label);
    }

    @Override
    public MediaStreamType getType() {
        return MediaStreamType.Camera;
    }

    public boolean audio() {
        return audio;
    }
}
