/*
 * Stand-in for the conferencing backend's conference service, which can not be had here: part of
 * the backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.json.ParticipantAdded;
import com.calvofen.sdk.json.ParticipantEvent;
import com.calvofen.sdk.json.ParticipantKicked;
import com.calvofen.sdk.json.ParticipantSwitched;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's conferences (stand-in for the backend's conference service). It keeps
 * the conferences by id (and finds an open one by alias), their participants with status, type
 * and media, the invitations, the answers participants send, and what each conference recorded;
 * it pushes the participants' comings and goings, kicks, invitations, the end of a conference and
 * the videos forwarded to each participant to the sockets concerned.
 * <p>
 * Media: every participant on air as a USER is recorded and sends what its join's constraints
 * say. A joining participant gets, for each other USER on air, an offer whose msid/ssrc lines
 * name that participant's stream (labelled by its id) and its audio and video tracks (its screen
 * share, a stream of its own, in a slides section; see {@link Media} for changes); the answer
 * comes back on .../participants/{participantId}/answer. Each participant is forwarded the video
 * of the first USERs sending video, up to the maxVideoForwarding of its join (4 by default).
 * A conference ends, and its invitees are told, when its last participant leaves. A replay is a
 * conference of type REPLAY whose participants are those the recorded conference had: they are
 * on air for its joiners but have no socket in it.
 * <p>
 * To serve more about conferences, route it here (or in a new class) and find what a request is
 * about with {@link #conference(Backend.Request)} and {@link Conference#participant(String)}; tell
 * the others with {@link #push(Conference, Event, String)}.
 */
public class Conferences {
    public static final String ON_AIR = "ON_AIR";
    public static final String LEFT = "LEFT";
    public static final String KICKED = "KICKED";
    public static final String USER = "USER";
    public static final String LISTENER = "LISTENER";
    public static final int DEFAULT_CAPACITY = 20;
    public static final int DEFAULT_VIDEO_FORWARDING = 4;

    private final Backend backend;
    private final Map<String, Conference> conferences = new ConcurrentHashMap<>();

    public static class Conference {
        public final String id = UUID.randomUUID().toString();
        public final String alias;
        /**
         * CONFERENCE, or REPLAY for the replay of a recorded conference.
         */
        public final String type;
        public final String ownerId;
        public final String ownerToken = UUID.randomUUID().toString();
        public final long startTimestamp = System.currentTimeMillis();
        /**
         * How many participants may be on air at once; a join beyond gets 403 with error code 108.
         */
        public volatile int capacity = DEFAULT_CAPACITY;
        public volatile boolean ended;
        public final List<Participant> participants = new CopyOnWriteArrayList<>();
        /**
         * The permissions of each invitation, by the invitee's external id.
         */
        public final Map<String, List<String>> invitations = new ConcurrentHashMap<>();
        /**
         * The participants that were on air as USER, which a replay plays.
         */
        public final List<Participant> recorded = new CopyOnWriteArrayList<>();

        Conference(String alias, String type, String ownerId) {
            this.alias = null == alias ? id : alias;
            this.type = type;
            this.ownerId = ownerId;
        }

        public Participant participant(String userId) {
            for (Participant participant : participants) {
                if (participant.user.id.equals(userId)) return participant;
            }
            return null;
        }

        /**
         * The participants on air that have a socket in it (the replayed ones have none).
         */
        public List<Participant> onAir() {
            List<Participant> onAir = new ArrayList<>();
            for (Participant participant : participants) {
                if (ON_AIR.equals(participant.status) && !participant.replayed) onAir.add(participant);
            }
            return onAir;
        }

        /**
         * The USERs on air other than the given one: whose media it gets.
         */
        public List<Participant> senders(Participant receiver) {
            List<Participant> senders = new ArrayList<>();
            for (Participant participant : participants) {
                if (participant != receiver && ON_AIR.equals(participant.status) && USER.equals(participant.type)) {
                    senders.add(participant);
                }
            }
            return senders;
        }
    }

    public static class Participant {
        public final Auth.User user;
        public volatile String status;
        public volatile String type = USER;
        public volatile boolean sendsAudio;
        public volatile boolean sendsVideo;
        public volatile boolean sendsScreen;
        /**
         * The media of others it stopped receiving, as "{participantId}/audio" or ".../video".
         */
        public final Set<String> stopped = ConcurrentHashMap.newKeySet();
        public volatile int maxVideoForwarding = DEFAULT_VIDEO_FORWARDING;
        /**
         * Plays a recording in a replay.
         */
        public volatile boolean replayed;
        /**
         * The ids whose video it was last told it is forwarded.
         */
        public volatile List<String> forwarded;
        /**
         * The answer SDP it sent, by the id of the participant whose offer it answers.
         */
        public final Map<String, String> answers = new ConcurrentHashMap<>();

        Participant(Auth.User user) {
            this.user = user;
        }
    }

    Conferences(Backend backend) {
        this.backend = backend;
        backend.route("POST", "v1/conferences/create", this::create);
        backend.route("POST", "v1/conferences/{conferenceId}/join", this::join);
        backend.route("POST", "v1/conferences/{conferenceId}/leave", this::leave);
        backend.route("POST", "v1/conferences/{conferenceId}/invite", this::invite);
        backend.route("POST", "v1/conferences/{conferenceId}/kick/{peerId}", this::kick);
        backend.route("POST", "v1/conferences/{conferenceId}/replay", this::replay);
        backend.route("GET", "v1/conferences/{conferenceId}/status", this::status);
        backend.route("POST", "v1/conferences/{conferenceId}/participants/{participantId}/answer", this::answer);
    }

    /**
     * The conference of that id, else the open one of that alias; null when none.
     */
    public Conference find(String idOrAlias) {
        Conference conference = null == idOrAlias ? null : conferences.get(idOrAlias);
        if (null != conference) return conference;
        for (Conference candidate : conferences.values()) {
            if (!candidate.ended && candidate.alias.equals(idOrAlias)) return candidate;
        }
        return null;
    }

    /**
     * The conference the request's {conferenceId} names; 404 when none.
     */
    public Conference conference(Backend.Request request) {
        Conference conference = find(request.param("conferenceId"));
        if (null == conference) throw new Backend.Refusal(404, 0, "No such conference");
        return conference;
    }

    /**
     * Sends the event to the participants on air, but the one excepted (may be null).
     */
    public void push(Conference conference, Event event, String exceptUserId) {
        for (Participant participant : conference.onAir()) {
            if (!participant.user.id.equals(exceptUserId)) backend.sockets.push(participant.user.id, event);
        }
    }

    /**
     * Ends the conference: the participants on air get ConferenceEnded and leave, the invitees
     * that did not join get ConferenceDestroyedPush.
     */
    public void end(Conference conference) {
        conference.ended = true;
        backend.messaging.notify(conference, Messaging.CONFERENCE_ENDED);
        ConferenceEnded ended = new ConferenceEnded();
        ended.conferenceId = conference.id;
        push(conference, ended, null);
        for (Participant participant : conference.onAir()) participant.status = LEFT;

        ConferenceDestroyedPush destroyed = new ConferenceDestroyedPush();
        destroyed.conferenceId = conference.id;
        for (String externalId : conference.invitations.keySet()) {
            Auth.User invitee = backend.auth.findUserByExternalId(externalId);
            if (null != invitee && null == conference.participant(invitee.id)) backend.sockets.push(invitee.id, destroyed);
        }
    }

    /**
     * The server's offer of the sender's media to the receiver, as the SDK's MediaResponse reads
     * it: what the sender sends and the receiver did not stop, its screen share in a slides
     * section. Offered to the sender itself, it names no media: the peer that carries what the
     * sender sends.
     */
    public Map<String, Object> offer(Participant sender, Participant receiver) {
        String id = sender.user.id;
        boolean other = sender != receiver;
        long ssrc = 1000L + Math.abs(id.hashCode() % 100000) * 3L;
        String sdp = "v=0\r\no=- " + ssrc + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio video screen\r\n"
                + section("audio", "audio", "111", "opus/48000/2", other && sender.sendsAudio && !receiver.stopped.contains(id + "/audio"), ssrc, id)
                + section("video", "video", "96", "VP8/90000", other && sender.sendsVideo && !receiver.stopped.contains(id + "/video"), ssrc + 1, id)
                + section("video", "screen", "96", "VP8/90000", other && sender.sendsScreen, ssrc + 2, id + "-screen");

        Map<String, Object> description = new HashMap<>();
        description.put("type", "offer");
        description.put("sdp", sdp);
        Map<String, Object> candidate = new HashMap<>();
        candidate.put("sdpMid", "audio");
        candidate.put("sdpMLineIndex", 0);
        candidate.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + ssrc % 20000) + " typ host");
        Map<String, Object> offer = new HashMap<>();
        offer.put("participantId", id);
        offer.put("description", description);
        offer.put("candidates", Collections.singletonList(candidate));
        return offer;
    }

    private static String section(String media, String mid, String format, String codec, boolean sends, long ssrc, String label) {
        return "m=" + media + " 9 UDP/TLS/RTP/SAVPF " + format + "\r\na=mid:" + mid + "\r\n"
                + (sends ? "a=sendrecv" : "a=recvonly") + "\r\na=rtpmap:" + format + " " + codec + "\r\n"
                + ("screen".equals(mid) ? "a=content:slides\r\n" : "")
                + (sends ? "a=ssrc:" + ssrc + " msid:" + label + " " + label + "-" + media + "\r\n" : "");
    }

    /**
     * Tells each participant on air whose video it is now forwarded, when that changed.
     */
    public void forward(Conference conference) {
        for (Participant receiver : conference.onAir()) {
            List<String> forwarded = new ArrayList<>();
            for (Participant sender : conference.senders(receiver)) {
                if (sender.sendsVideo && forwarded.size() < receiver.maxVideoForwarding) forwarded.add(sender.user.id);
            }
            if (forwarded.equals(receiver.forwarded)) continue;
            receiver.forwarded = forwarded;
            VideoForwardedChangedEvent event = new VideoForwardedChangedEvent();
            event.conferenceId = conference.id;
            event.videoForwardedId = forwarded;
            backend.sockets.push(receiver.user.id, event);
        }
    }

    private MockResponse create(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        String alias = request.body(JsonNode.class).path("conferenceAlias").asText(null);
        Conference conference = null == alias ? null : find(alias);
        boolean isNew = null == conference || conference.ended;
        if (isNew) {
            conference = new Conference(alias, "CONFERENCE", user.id);
            conferences.put(conference.id, conference);
            backend.messaging.notify(conference, Messaging.CONFERENCE_CREATED);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("conferenceId", conference.id);
        body.put("conferenceAlias", conference.alias);
        body.put("ownerToken", user.id.equals(conference.ownerId) ? conference.ownerToken : null);
        body.put("isNew", isNew);
        return Backend.json(body);
    }

    /**
     * Puts the caller on air (refused when the conference is full) and answers with the
     * conference's status and the offers of the others' media.
     */
    private MockResponse join(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Conference conference = conference(request);
        JsonNode parameters = request.body(JsonNode.class);
        Participant participant;
        synchronized (conference) {
            if (conference.ended) throw new Backend.Refusal(404, 0, "The conference has ended");
            participant = conference.participant(user.id);
            boolean switched = null != participant && ON_AIR.equals(participant.status);
            if (!switched && conference.onAir().size() >= conference.capacity) {
                throw new Backend.Refusal(403, 108, "The conference is at its maximum capacity");
            }
            if (null == participant) {
                participant = new Participant(user);
                conference.participants.add(participant);
            }
            JsonNode options = parameters.path("options");
            participant.status = ON_AIR;
            participant.type = LISTENER.equals(parameters.path("participantType").asText()) ? LISTENER : USER;
            participant.sendsAudio = USER.equals(participant.type) && options.path("constraints").path("audio").asBoolean();
            participant.sendsVideo = USER.equals(participant.type) && options.path("constraints").path("video").asBoolean();
            participant.sendsScreen = false;
            participant.maxVideoForwarding = options.path("maxVideoForwarding").isInt()
                    ? options.path("maxVideoForwarding").asInt() : DEFAULT_VIDEO_FORWARDING;
            participant.forwarded = null;
            if (USER.equals(participant.type) && !conference.recorded.contains(participant)) conference.recorded.add(participant);
            push(conference, describe(switched ? new ParticipantSwitched() : new ParticipantAdded(), conference, participant), user.id);
            if (!switched) backend.messaging.notify(conference, Messaging.PARTICIPANT_JOINED);
        }
        forward(conference);

        Map<String, Object> body = status(conference);
        List<Map<String, Object>> offers = new ArrayList<>();
        for (Participant sender : conference.senders(participant)) offers.add(offer(sender, participant));
        body.put("offers", offers);
        return Backend.json(body);
    }

    private MockResponse leave(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Conference conference = conference(request);
        synchronized (conference) {
            Participant participant = onAir(conference, user.id);
            participant.status = LEFT;
            push(conference, describe(new ParticipantUpdated(), conference, participant), user.id);
            backend.messaging.notify(conference, Messaging.PARTICIPANT_LEFT);
            if (conference.onAir().isEmpty()) end(conference);
        }
        forward(conference);
        return Backend.json(new HashMap<>());
    }

    /**
     * Records the invitations (new form: externalProfiles; old form: externalIds) and pushes each
     * to the invitee's sockets.
     */
    private MockResponse invite(Backend.Request request) {
        Auth.User inviter = backend.auth.user(request);
        Conference conference = conference(request);
        JsonNode body = request.body(JsonNode.class);
        List<JsonNode> profiles = new ArrayList<>();
        body.path("externalProfiles").forEach(profiles::add);
        body.path("externalIds").forEach(profiles::add);
        for (JsonNode profile : profiles) {
            String externalId = profile.isTextual() ? profile.asText() : profile.path("externalId").asText();
            List<String> permissions = new ArrayList<>();
            profile.path("permissions").forEach(permission -> permissions.add(permission.asText()));
            conference.invitations.put(externalId, permissions);

            Auth.User invitee = backend.auth.findUserByExternalId(externalId);
            if (null == invitee) continue;
            InvitationReceivedEvent invitation = new InvitationReceivedEvent();
            invitation.conferenceId = conference.id;
            invitation.conferenceAlias = conference.alias;
            invitation.userId = inviter.id;
            invitation.participantId = inviter.id;
            invitation.externalId = inviter.externalId;
            invitation.externalName = inviter.name;
            invitation.externalAvatarUrl = inviter.avatarUrl;
            backend.sockets.push(invitee.id, invitation);
        }
        return Backend.json(new HashMap<>());
    }

    /**
     * A participant on air removes another; every participant on air, the kicked one too, is told.
     */
    private MockResponse kick(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Conference conference = conference(request);
        synchronized (conference) {
            onAir(conference, user.id);
            Participant kicked = onAir(conference, request.param("peerId"));
            push(conference, describe(new ParticipantKicked(), conference, kicked), null);
            kicked.status = KICKED;
        }
        forward(conference);
        return Backend.json(new HashMap<>());
    }

    /**
     * Makes the replay of a recorded conference; 404 when it recorded nobody.
     */
    private MockResponse replay(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Conference recorded = conference(request);
        if (recorded.recorded.isEmpty()) throw new Backend.Refusal(404, 0, "The conference was not recorded");
        Conference replay = new Conference(recorded.alias, "REPLAY", user.id);
        for (Participant played : recorded.recorded) {
            Participant participant = new Participant(played.user);
            participant.status = ON_AIR;
            participant.sendsAudio = played.sendsAudio;
            participant.sendsVideo = played.sendsVideo;
            participant.replayed = true;
            replay.participants.add(participant);
        }
        conferences.put(replay.id, replay);

        Map<String, Object> body = new HashMap<>();
        body.put("conferenceId", replay.id);
        body.put("conferenceAlias", replay.alias);
        body.put("isProtected", false);
        body.put("ownerToken", replay.ownerToken);
        return Backend.json(body);
    }

    private MockResponse status(Backend.Request request) {
        backend.auth.checkToken(request);
        return Backend.json(status(conference(request)));
    }

    /**
     * Keeps the answer the caller sent to the offer of the participant's media.
     */
    private MockResponse answer(Backend.Request request) {
        Auth.User user = backend.auth.user(request);
        Participant participant = onAir(conference(request), user.id);
        JsonNode answer = request.body(JsonNode.class);
        if (!"answer".equals(answer.path("type").asText())) throw new Backend.Refusal(400, 0, "An answer is expected");
        participant.answers.put(request.param("participantId"), answer.path("sdp").asText());
        return Backend.json(new HashMap<>());
    }

    /**
     * The participant of that id on air in the conference; 403 otherwise.
     */
    static Participant onAir(Conference conference, String userId) {
        Participant participant = conference.participant(userId);
        if (null == participant || !ON_AIR.equals(participant.status)) {
            throw new Backend.Refusal(403, 0, "Not on air in the conference");
        }
        return participant;
    }

    /**
     * The conference as ConferenceStatusResult reads it.
     */
    private static Map<String, Object> status(Conference conference) {
        List<Map<String, Object>> participants = new ArrayList<>();
        for (Participant participant : conference.participants) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("externalName", participant.user.name);
            metadata.put("externalId", participant.user.externalId);
            metadata.put("externalPhotoUrl", participant.user.avatarUrl);
            Map<String, Object> described = new HashMap<>();
            described.put("userId", participant.user.id);
            described.put("status", participant.status);
            described.put("metadata", metadata);
            participants.add(described);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("conferenceId", conference.id);
        body.put("conferenceAlias", conference.alias);
        body.put("type", conference.type);
        body.put("startTimestamp", conference.startTimestamp);
        body.put("isLive", !conference.ended && !conference.onAir().isEmpty());
        body.put("participants", participants);
        return body;
    }

    private static <T extends ParticipantEvent> T describe(T event, Conference conference, Participant participant) {
        event.conferenceId = conference.id;
        event.participantId = participant.user.id;
        event.status = participant.status;
        event.participantType = participant.type;
        event.externalName = participant.user.name;
        event.externalId = participant.user.externalId;
        event.externalPhotoUrl = participant.user.avatarUrl;
        return event;
    }

    /**
     * ParticipantUpdated is not a ParticipantEvent: its fields are its own; its audio is what the
     * participant sends while on air.
     */
    static ParticipantUpdated describe(ParticipantUpdated event, Conference conference, Participant participant) {
        event.conferenceId = conference.id;
        event.participantId = participant.user.id;
        event.status = participant.status;
        event.participantType = participant.type;
        event.audio = ON_AIR.equals(participant.status) && participant.sendsAudio;
        return event;
    }
}
