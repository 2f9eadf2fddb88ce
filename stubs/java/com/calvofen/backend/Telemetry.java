/*
 * Stand-in for the conferencing backend's telemetry server, which can not be had here: part of the
 * backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's telemetry (stand-in for the backend's telemetry server): a participant
 * with an open session posts the WebRTC stats payloads of its conference on v1/telemetry/webrtc;
 * each is kept, in the order received, with the participant that sent it.
 */
public class Telemetry {
    private final Backend backend;
    private final List<Payload> payloads = new CopyOnWriteArrayList<>();

    public static class Payload {
        public final String senderId;
        public final JsonNode stats;

        Payload(String senderId, JsonNode stats) {
            this.senderId = senderId;
            this.stats = stats;
        }
    }

    Telemetry(Backend backend) {
        this.backend = backend;
        backend.route("POST", "v1/telemetry/webrtc", this::webrtc);
    }

    /**
     * The payloads received for that conference, oldest first.
     */
    public List<Payload> received(String conferenceId) {
        List<Payload> received = new ArrayList<>();
        for (Payload payload : payloads) {
            if (conferenceId.equals(payload.stats.path("conferenceId").asText())) received.add(payload);
        }
        return received;
    }

    private MockResponse webrtc(Backend.Request request) {
        String senderId = backend.auth.user(request).id;
        JsonNode stats = request.body(JsonNode.class);
        if (!"webrtc".equals(stats.path("type").asText())) {
            throw new Backend.Refusal(400, 0, "Not a webrtc stats payload");
        }
        payloads.add(new Payload(senderId, stats));
        return Backend.json(new HashMap<>());
    }
}
