/*
 * Sits between the media engine and a downstream stream listener, keeping each participant's
 * camera slot as a FakeMediaStream so that audio-only or video-hidden participants still appear.
 * Engine callbacks merge real streams into that fake as its parent, then forward added, updated or
 * removed events. onParticipantUpdated drives the fake's audio flag from participant state. A
 * per-peer cache keeps fakes whose parent carries video, and onEvent uses it to bring a stream
 * back when the set of forwarded video participants changes. register must be called before
 * onEvent can receive events, and onShutdown empties the cache.
 */
package com.calvofen.sdk.media.stream;

import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.Find;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FakeMediaStreamWrapper implements MediaEngine.StreamListener {

    private final static String TAG = FakeMediaStream.class.getSimpleName();
    /**
     * Maps peer id to fake stream; an entry exists only while the fake's parent has video (see
     * updateCache).
     */
    private final HashMap<String, FakeMediaStream> cacheMapForVideoForwarded = new HashMap<>();
    /**
     * Looks up a participant by peer id; a null result makes the callbacks treat the peer as
     * having no previous stream.
     */
    private final Find<String, Participant> find;
    private final MediaEngine.StreamListener streamListener;

    public FakeMediaStreamWrapper(Find<String, Participant> find,
                                  MediaEngine.StreamListener streamListener) {
        this.find = find;
        this.streamListener = streamListener;
    }

    public void register(EventBus eventBus) {
        try {
            // EventBus throws when the same subscriber registers twice, so this check makes
            // repeated calls harmless.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister(EventBus eventBus) {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the participant's current audio state; for an existing fake, only a change in
     * that state triggers a callback.
     */
    public void onParticipantUpdated(Participant participant, boolean hasAudio) {
        MediaStream previous = participant.streamsHandler().getFirst(MediaStreamType.Camera);
        String peerId = Opt.of(participant.getId()).or("");
        if (null != previous) {
            if (!(previous instanceof FakeMediaStream)) {
                //nothing to do there
                return;
            }

            FakeMediaStream stream = (FakeMediaStream) previous;

            // Gaining audio only flips the flag and sends an update, since the fake already sits
            // in the participant's stream list.
            if (hasAudio && !stream.audio()) {
                //update trigger
                stream.set(true);
                streamListener.onStreamUpdated(peerId, previous);
            } else if (!hasAudio && stream.audio()) {
                stream.set(false);
                // Losing audio with no visible video leaves nothing to show. Example: audio turns
                // off and video is not allowed for the peer, so size is 0 and the peer is removed.
                if (stream.videoTracks().size() == 0) {
                    //remove
                    streamListener.onStreamRemoved(peerId);
                } else {
                    //then update
                    streamListener.onStreamUpdated(peerId, stream);
                }
            }
        } else {
            // With no camera stream yet, a parentless fake is added to the participant's streams
            // before the listener is told about it.
            FakeMediaStream fake = new FakeMediaStream(peerId, null, hasAudio);
            participant.streams().add(fake);
            streamListener.onStreamAdded(peerId, fake);
        }
    }

    @Override
    public void onStreamAdded(String peerId, MediaStream mediaStream) {
        Log.d(TAG, "onStreamAdded: " + peerId + " " + mediaStream);
        Participant participant = find.find(peerId);

        MediaStream previous = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        FakeMediaStream fake = null;
        // The participant already holds a fake. A real incoming stream becomes that fake's parent,
        // so the same object stays in the participant's list; an incoming fake, such as one taken
        // from the cache, is used as it is.
        if (previous instanceof FakeMediaStream) {
            //registry was updated, but not the stream
            if (mediaStream instanceof FakeMediaStream) {
                fake = (FakeMediaStream) mediaStream;
            } else {
                fake = (FakeMediaStream) previous;
                fake.set(mediaStream);
            }

            // A stream with neither audio nor video tracks is merged silently, with no callback.
            if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
                streamListener.onStreamUpdated(peerId, fake);
        } else {
            if (mediaStream instanceof FakeMediaStream) {
                //registry was nothing / adding the stream directly
                fake = (FakeMediaStream) mediaStream;
            } else {
                // For the first real stream of a peer that has no fake, the stream is wrapped,
                // with the audio flag taken from whether it carries audio tracks.
                fake = new FakeMediaStream(peerId, mediaStream, mediaStream.audioTracks().size() > 0);
            }

            if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
                streamListener.onStreamAdded(peerId, fake);
        }
        // Runs even when no callback was sent, so the cache always follows the latest parent.
        updateCache(peerId, fake);
    }

    @Override
    public void onStreamUpdated(String peerId, MediaStream mediaStream) {
        Log.d(TAG, "onStreamUpdated: " + peerId + " " + mediaStream);

        Participant participant = find.find(peerId);

        MediaStream previous = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        FakeMediaStream fake = null;
        // Only a fake slot is merged and cached; any other stream is passed straight on.
        if (previous instanceof FakeMediaStream) {
            if (mediaStream instanceof FakeMediaStream) {
                fake = (FakeMediaStream) mediaStream;
            } else {
                fake = (FakeMediaStream) previous;
                fake.set(mediaStream);
            }

            updateCache(peerId, fake);
        }

        // The listener receives the incoming stream as it was passed, not the fake, and nothing is
        // sent when that stream has no tracks.
        if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
            streamListener.onStreamUpdated(peerId, mediaStream);
    }

    @Override
    public void onStreamRemoved(String peerId) {
        Log.d(TAG, "onStreamRemoved: " + peerId);

        Participant participant = find.find(peerId);
        MediaStream previous = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        if (previous instanceof FakeMediaStream) {
            FakeMediaStream fake = (FakeMediaStream) previous;
            // Detaches the real stream but keeps the fake. If audio is still flagged, the fake
            // stays as an audio-only entry and is reported as updated.
            fake.set((MediaStream) null);

            if (fake.audio()) {
                streamListener.onStreamUpdated(peerId, fake);
            } else {
                streamListener.onStreamRemoved(peerId);
            }
        } else {
            streamListener.onStreamRemoved(peerId);
        }
    }

    /**
     * Example: a fake whose parent has one video track is stored under peerId. With zero tracks or
     * no parent, the entry is dropped, even if the conference check currently hides the video.
     */
    private void updateCache(String peerId,
                             FakeMediaStream mediaStream) {
        //Show
        if (mediaStream.underlyingVideoTracks().size() > 0) {
            cacheMapForVideoForwarded.put(peerId, mediaStream);
        }
        //Remove
        else {
            cacheMapForVideoForwarded.remove(peerId);
        }
    }

    @Override
    public void onScreenStreamAdded(String peerId, MediaStream mediaStream) {
        streamListener.onScreenStreamAdded(peerId, mediaStream);
    }

    @Override
    public void onScreenStreamRemoved(String peerId) {
        streamListener.onScreenStreamRemoved(peerId);
    }

    @Override
    public void onShutdown() {
        try {
            cacheMapForVideoForwarded.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamListener.onShutdown();
    }

    @Override
    public void onIceCandidateDiscovered(String peerId, SdpCandidate[] iceCandidates) {
        streamListener.onIceCandidateDiscovered(peerId, iceCandidates);
    }

    @Override
    public void onPeerConnectionError(String peerId, Throwable throwable) {
        streamListener.onPeerConnectionError(peerId, throwable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoForwardedChangedEvent event) {
        ConferenceService service = CalvofenSDK.conference();

        Log.d(TAG, "onEvent: " + event.conferenceId + " " + service.getConferenceId());

        if (null == event.conferenceId || !event.conferenceId.equals(service.getConferenceId())) {
            return;
        }

        // A null list counts as no forwarded participants, so every old entry is treated as
        // removed.
        List<String> incomingIds = Opt.of(event.videoForwardedId).or(new ArrayList<>());

        VideoForwarding forwarding = service.getConferenceInformation(event.conferenceId).getVideoForwarding();

        List<String> oldList = forwarding.videoParticipants;
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();

        // Diff of the old and new lists. Example: old [a, b] and incoming [b, c] give removed [a]
        // and added [c], while b gets no callback.
        for (String elt : oldList) {
            //if not found in new list, the video was cut.
            if (Map.find(incomingIds, string -> null != string && string.equals(elt)) == null) {
                Log.d(TAG, "onEvent: " + elt + " is now out of the forwarded feature");
                removed.add(elt);
            }
        }

        for (String elt : incomingIds) {
            //if not found in old list, the video is now forwarded.
            if (Map.find(oldList, string -> null != string && string.equals(elt)) == null) {
                Log.d(TAG, "onEvent: " + elt + " is now forwarded");
                added.add(elt);
            }
        }

        // The stored list is replaced before any callback, so code that reads this forwarding
        // object during the callbacks below sees the new list.
        forwarding.videoParticipants = incomingIds;

        Log.d(TAG, "onEvent: new forwarded users" + Arrays.toString(forwarding.videoParticipants.toArray()));

        for (String elt : removed) {
            Participant participant = service.findParticipantById(elt);
            if (null == participant) continue;
            MediaStream mediaStream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
            String id = participant.getId();

            if (null == id || null == mediaStream) continue;

            // A stream that still has audio stays, with its video now hidden; without audio it is
            // removed from the listener, keeping its parent for the cache.
            if (mediaStream.audioTracks().size() > 0) {
                //was updated
                Log.d(TAG, "onEvent: " + participant.getId() + " is stream updated " + mediaStream);
                onStreamUpdated(id, mediaStream);
            } else {
                //was removed
                Log.d(TAG, "onEvent: " + participant.getId() + " is stream removed " + mediaStream);
                streamListener.onStreamRemoved(id);
            }
        }

        for (String participantId : added) {
            Participant participant = service.findParticipantById(participantId);
            if (null == participant) continue;
            MediaStream mediaStream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
            String id = participant.getId();
            if (null == id) {
                continue;
            }

            //a participant without a stream anymore may still have one cached from video forwarding
            boolean hangup = mediaStream == null && cacheMapForVideoForwarded.containsKey(id);

            // Example: a participant with an empty camera slot but a cached fake is re-added
            // through onStreamAdded with that fake, which also refreshes the cache.
            if (hangup) {
                mediaStream = cacheMapForVideoForwarded.get(id);
                Log.d(TAG, "onEvent: " + id + " stream found from cache? " + mediaStream);
            }

            if(null == mediaStream) {
                Log.d(TAG, "onEvent: " + id + " does not have a stream, continuing");

                continue;
            }

            if (hangup) {
                //should be readded
                Log.d(TAG, "onEvent: " + id + " is stream added " + mediaStream);
                onStreamAdded(id, mediaStream);
            } else {
                Log.d(TAG, "onEvent: " + id + " is stream updated " + mediaStream);
                // An existing camera stream is sent again as an update, so that its video tracks
                // are read again.
                onStreamUpdated(id, mediaStream);
            }
        }

    }
}
