/*
 * Stand-in for the conferencing backend's messaging and notification service, which can not be had
 * here: part of the backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.calvofen.sdk.json.ConferenceMessageReceived;
import com.calvofen.sdk.json.Event;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's messages and notifications (stand-in for the backend's messaging and
 * notification service). A participant on air broadcasts a message (v1/conferences/{id}/broadcast)
 * to the others on air in its conference, as ConferenceMessageReceived. A participant subscribes
 * (v1/notifications/subscribe, unsubscribe) to the notifications of the conferences of an alias:
 * created, ended, a participant joined, left; {@link Conferences} calls
 * {@link #notify(Conferences.Conference, String)} as they happen, and the subscribers' sockets get
 * them. Subscribing to the creation of an alias whose conference is open tells of it at once.
 */
public class Messaging {
    public static final String CONFERENCE_CREATED = "Conference.Created";
    public static final String CONFERENCE_ENDED = "Conference.Ended";
    public static final String PARTICIPANT_JOINED = "Participant.Joined";
    public static final String PARTICIPANT_LEFT = "Participant.Left";

    /**
     * The websocket event of each notification.
     */
    private static final Map<String, String> EVENTS = Map.of(
            CONFERENCE_CREATED, "ConferenceCreatedNotification",
            CONFERENCE_ENDED, "ConferenceEndedNotification",
            PARTICIPANT_JOINED, "ParticipantJoinedNotification",
            PARTICIPANT_LEFT, "ParticipantLeftNotification");

    private final Backend backend;
    /**
     * By participant id, the notifications it is subscribed to, as "type alias".
     */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    Messaging(Backend backend) {
        this.backend = backend;
        backend.route("POST", "v1/conferences/{conferenceId}/broadcast", this::broadcast);
        backend.route("POST", "v1/notifications/subscribe", request -> subscribe(request, true));
        backend.route("POST", "v1/notifications/unsubscribe", request -> subscribe(request, false));
    }

    /**
     * Tells the participants subscribed to that notification for the conference's alias.
     */
    public void notify(Conferences.Conference conference, String type) {
        Event event = event(EVENTS.get(type), conference);
        subscriptions.forEach((participantId, held) -> {
            if (held.contains(type + " " + conference.alias)) backend.sockets.push(participantId, event);
        });
    }

    private static Event event(String type, Conferences.Conference conference) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("type", type);
        fields.put("conferenceId", conference.id);
        fields.put("conferenceAlias", conference.alias);
        return Backend.JSON.convertValue(fields, Event.class);
    }

    private MockResponse broadcast(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Conferences.Conference conference = backend.conferences.conference(request);
        Conferences.Participant sender = conference.participant(user.id);
        if (null == sender || !Conferences.ON_AIR.equals(sender.status)) {
            throw new Backend.Refusal(403, 0, "Not on air in the conference");
        }
        ConferenceMessageReceived message = new ConferenceMessageReceived();
        message.conferenceId = conference.id;
        message.userId = user.id;
        message.message = request.body(JsonNode.class).path("message").asText();
        backend.conferences.push(conference, message, user.id);
        return Backend.json(new HashMap<>());
    }

    private MockResponse subscribe(Backend.Request request, boolean subscribe) {
        Auth.User user = backend.auth.user(request);
        Set<String> held = subscriptions.computeIfAbsent(user.id, id -> ConcurrentHashMap.newKeySet());
        for (JsonNode subscription : request.body(JsonNode.class).path("subscriptions")) {
            String type = subscription.path("type").asText();
            String alias = subscription.path("conferenceAlias").asText(null);
            if (!subscribe) {
                held.remove(type + " " + alias);
                continue;
            }
            held.add(type + " " + alias);
            Conferences.Conference open = null == alias ? null : backend.conferences.find(alias);
            if (CONFERENCE_CREATED.equals(type) && null != open && !open.ended) {
                backend.sockets.push(user.id, event("ConferenceStatusNotification", open));
            }
        }
        return Backend.json(new HashMap<>());
    }
}
