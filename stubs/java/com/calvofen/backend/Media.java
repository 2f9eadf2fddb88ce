/*
 * Stand-in for the conferencing backend's media service, which can not be had here: part of the
 * backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.calvofen.backend.Conferences.Conference;
import com.calvofen.backend.Conferences.Participant;
import com.calvofen.sdk.json.OfferCreated;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's media requests (stand-in for the backend's media service): a participant
 * on air starts and stops its own audio, video and screen share, and the reception of another's
 * audio and video. The media each participant sends, and what it stopped receiving, is kept on
 * the conference's participants ({@link Conferences.Participant}).
 * <p>
 * A request is answered with the renegotiation offer, as the SDK's MediaResponse reads it: for
 * the caller's own media, the offer of the peer that carries it (it names no media, so the
 * answer says what is sent); for another's, the offer of that participant's media as the caller
 * now receives it. A change of the caller's own media is offered anew to every other participant
 * on air in an OfferCreated pushed to its sockets, a change of its audio is told them in a
 * ParticipantUpdated, and the videos forwarded follow.
 */
public class Media {
    private final Backend backend;

    Media(Backend backend) {
        this.backend = backend;
        backend.route("POST", "v1/conferences/{conferenceId}/participants/{participantId}/media/start", request -> media(request, true));
        backend.route("POST", "v1/conferences/{conferenceId}/participants/{participantId}/media/stop", request -> media(request, false));
        backend.route("POST", "v1/conferences/{conferenceId}/screenshare/start", request -> screenShare(request, true));
        backend.route("POST", "v1/conferences/{conferenceId}/screenshare/stop", request -> screenShare(request, false));
    }

    /**
     * The body says which media: {"audio": true} or {"video": true}.
     */
    private MockResponse media(Backend.Request request, boolean start) {
        Auth.User user = backend.auth.user(request);
        Conference conference = backend.conferences.conference(request);
        JsonNode body = request.body(JsonNode.class);
        String participantId = request.param("participantId");
        Map<String, Object> offer;
        synchronized (conference) {
            Participant caller = Conferences.onAir(conference, user.id);
            if (!user.id.equals(participantId)) {
                Participant sender = Conferences.onAir(conference, participantId);
                for (String media : new String[]{"audio", "video"}) {
                    if (!body.path(media).asBoolean()) continue;
                    if (start) caller.stopped.remove(participantId + "/" + media);
                    else caller.stopped.add(participantId + "/" + media);
                }
                return Backend.json(backend.conferences.offer(sender, caller));
            }
            sends(caller);
            if (body.path("audio").asBoolean()) caller.sendsAudio = start;
            if (body.path("video").asBoolean()) caller.sendsVideo = start;
            offer = renegotiate(conference, caller);
            if (body.path("audio").asBoolean()) {
                backend.conferences.push(conference, Conferences.describe(new ParticipantUpdated(), conference, caller), user.id);
            }
        }
        backend.conferences.forward(conference);
        return Backend.json(offer);
    }

    private MockResponse screenShare(Backend.Request request, boolean start) {
        Auth.User user = backend.auth.user(request);
        Conference conference = backend.conferences.conference(request);
        synchronized (conference) {
            Participant caller = Conferences.onAir(conference, user.id);
            sends(caller);
            caller.sendsScreen = start;
            return Backend.json(renegotiate(conference, caller));
        }
    }

    /**
     * A listener sends nothing.
     */
    private static void sends(Participant caller) {
        if (!Conferences.USER.equals(caller.type)) throw new Backend.Refusal(403, 0, "A listener sends no media");
    }

    /**
     * Offers the sender's media anew to the others on air; the offer of its own peer.
     */
    private Map<String, Object> renegotiate(Conference conference, Participant sender) {
        for (Participant receiver : conference.onAir()) {
            if (receiver == sender) continue;
            Map<String, Object> offer = new HashMap<>(backend.conferences.offer(sender, receiver));
            offer.put("type", "OfferCreated");
            OfferCreated event = Backend.JSON.convertValue(offer, OfferCreated.class);
            event.conferenceId = conference.id;
            backend.sockets.push(receiver.user.id, event);
        }
        return backend.conferences.offer(sender, sender);
    }
}
