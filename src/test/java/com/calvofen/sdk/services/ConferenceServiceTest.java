/*
 * Drives the SDK's conference service end to end against a local test backend, which is started
 * once per class and shared by all its tests. Before each test, Ada's session opens with a
 * subscriber that records conference states and added participant ids from the event bus, and Bob
 * is created as a second participant who talks to the same backend. Each test calls the service
 * (create, join, listen, leave, invite, kick, replay, status) and awaits its promise. It then
 * checks three sides: the service's own state, the ordered events the app heard, and what the
 * backend recorded or sent to Bob. Effects that arrive later, such as forwarded video or
 * server-pushed events, are waited for with idleUntil rather than asserted at once, and both
 * sessions close after every test.
 */
package com.calvofen.sdk.services;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.SdkTests.RemoteParticipant;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.backend.Backend;
import com.calvofen.backend.Conferences;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.exceptions.ConferenceAtMaxCapacityError;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.ParticipantAdded;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.media.stream.FakeMediaStream;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatusPromiseable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Ada is the SDK's participant; Bob, another device's, speaks to the backend stand-in directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceServiceTest {
    /**
     * Static, so one backend serves every test of the class between startBackend and stopBackend.
     */
    private static Backend backend;
    private final Heard subscriber = new Heard();
    /**
     * Alias of the subscriber's list, so assertions read the recorded events directly.
     */
    private final List<Object> heard = subscriber.heard;
    private ConferenceService conferences;
    private String ada;
    private RemoteParticipant bob;

    /**
     * The conference states and the ids of the participants added that the SDK's bus carries, on
     * the main thread as an app hears them.
     */
    public static class Heard {
        /**
         * States and ids share one copy-on-write list in arrival order, so a whole sequence can be
         * compared with List.of and read while the bus adds to it.
         */
        final List<Object> heard = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ConferenceStatusUpdatedEvent event) {
            // Only the state is kept, so entries compare equal to ConferenceStatus constants.
            heard.add(event.state);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ParticipantAdded event) {
            heard.add(event.participantId);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SdkTests.startBackend();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.shutdown();
    }

    @Before
    public void openSessions() throws Throwable {
        // Returns Ada's participant id, which is later matched against the backend's records and
        // the events Bob receives.
        ada = SdkTests.openAdaSession(backend, subscriber);
        conferences = CalvofenSDK.conference();
        // A fresh Bob for each test, closed again in closeSessions.
        bob = new RemoteParticipant(backend, "Bob", "bob-1");
    }

    @After
    public void closeSessions() throws Throwable {
        // Closes Ada's session with the same subscriber that openAdaSession was given.
        SdkTests.closeAdaSession(subscriber);
        bob.close();
    }

    /**
     * A new conference that Bob joined first.
     */
    private String conferenceWithBob() throws Throwable {
        // The first argument is the alias; with none, the conference is unnamed, and the returned
        // Conference supplies the id Bob joins with.
        String id = await(conferences.create(null, null, null)).getId();
        // Bob joins before Ada, so the server already has his media to offer her when she joins.
        bob.join(id);
        return id;
    }

    /**
     * Builds join options from the Conference the service already holds for this id, so create
     * must have run first; only the maximum number of forwarded videos is set.
     */
    private ConferenceJoinOptions forwarding(String conferenceId, int maxVideoForwarding) {
        return new ConferenceJoinOptions.Builder(conferences.getConferenceInformation(conferenceId).getConference())
                .setMaxVideoForwarding(maxVideoForwarding).build();
    }

    private MediaStream camera(String participantId) {
        Participant participant = conferences.findParticipantById(participantId);
        // Gives null both when Bob is not yet known and when he has no camera stream, so idleUntil
        // conditions can test for null without a NullPointerException.
        return null == participant ? null : participant.streamsHandler().getFirst(MediaStreamType.Camera);
    }

    private Conferences.Participant onBackend(String conferenceId, String participantId) {
        // The backend's own record of a participant, used to check what the server stored.
        return backend.conferences.find(conferenceId).participant(participantId);
    }

    @Test
    public void createsAConference() throws Throwable {
        // Creating with alias "daily" lets the backend find the conference by that alias; its id
        // must equal the SDK's.
        Conference conference = await(conferences.create("daily", null, null));

        assertEquals("daily", conference.getAlias());
        assertEquals(ConferenceStatus.CREATED, conference.getState());
        // Exactly these two states: creating alone never reaches JOINING.
        assertEquals(List.of(ConferenceStatus.CREATING, ConferenceStatus.CREATED), heard);
        assertEquals(conference.getId(), backend.conferences.find("daily").id);
    }

    @Test
    public void joinsAConferenceAndAnswersTheOffers() throws Throwable {
        String id = conferenceWithBob();
        Conference conference = await(conferences.join(id));

        assertEquals(ConferenceStatus.JOINED, conference.getState());
        // The list is not cleared between create and join, so the states of both calls add up in
        // order.
        assertEquals(List.of(ConferenceStatus.CREATING, ConferenceStatus.CREATED, ConferenceStatus.JOINING,
                ConferenceStatus.JOINED), heard);
        assertTrue(conferences.isLive());
        // Bob's next ParticipantAdded event names Ada, showing that the server told the other
        // participant she joined.
        assertEquals(ada, bob.next("ParticipantAdded").getString("user_id"));
        assertEquals(ConferenceParticipantStatus.ON_AIR, conferences.findParticipantById(bob.id).getStatus());
        // The backend keeps Ada's SDP answers keyed by the participant whose offer they answer;
        // her answer to Bob bundles audio and video.
        assertTrue(onBackend(id, ada).answers.get(bob.id).contains("a=group:BUNDLE audio video"));
        // Bob's camera stream, from the offer's msid lines, shows its video: the server forwards it
        idleUntil(() -> null != camera(bob.id) && 1 == camera(bob.id).videoTracks().size());
    }

    @Test
    public void listensToAConference() throws Throwable {
        String id = conferenceWithBob();
        await(conferences.listen(id));

        assertTrue(conferences.getCurrentConference().isListener());
        // The server announces Ada to Bob as a listener, not as a regular participant.
        assertEquals(Conferences.LISTENER, bob.next("ParticipantAdded").getString("participantType"));
        // Even as a listener, Ada answers Bob's offer, so she receives his media.
        assertTrue(onBackend(id, ada).answers.containsKey(bob.id));
    }

    @Test
    public void leavesAConference() throws Throwable {
        String id = conferenceWithBob();
        Conference conference = await(conferences.join(id));

        assertTrue(await(conferences.leave()));
        assertEquals(ConferenceStatus.LEFT, conference.getState());
        assertTrue(heard.contains(ConferenceStatus.LEFT));
        assertFalse(conferences.isInConference());
        assertNull(conferences.getConferenceId());
        // Leaving also releases Ada's local media.
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());
        // Bob hears that Ada's status changed to left.
        assertEquals(Conferences.LEFT, bob.next("ParticipantUpdated").getString("status"));
    }

    @Test
    public void leavingWhileNotInAConferenceRejects() throws Throwable {
        try {
            await(conferences.leave());
            fail();
        } catch (NotInConferenceException expected) {
            // Leave is rejected before any state change, so the app hears nothing.
            assertTrue(heard.isEmpty());
        }
    }

    @Test
    public void invitesAParticipant() throws Throwable {
        String id = await(conferences.create(null, null, null)).getId();
        await(conferences.join(id));
        // Bob is invited by name and external id with only the permission to send audio.
        ParticipantInvited invited = new ParticipantInvited(new ParticipantInfo("Bob", "bob-1", null),
                Collections.singleton(ConferencePermission.SEND_AUDIO));

        List<Participant> invitees = await(conferences.invite(id, List.of(invited)));
        // The invitee stays in progress until he answers.
        assertEquals(ConferenceParticipantStatus.IN_PROGRESS, invitees.get(0).getStatus());
        JSONObject invitation = bob.next("InvitationReceivedEvent");
        assertEquals(id, invitation.getString("conferenceId"));
        assertEquals(ada, invitation.getString("userId"));
    }

    @Test
    public void kicksAParticipant() throws Throwable {
        String id = conferenceWithBob();
        await(conferences.join(id));

        assertTrue(await(conferences.kick(conferences.findParticipantById(bob.id))));
        assertEquals(bob.id, bob.next("ParticipantKicked").getString("user_id"));
        // The SDK's view of Bob changes only when the server's event arrives, hence the wait.
        idleUntil(() -> ConferenceParticipantStatus.KICKED == conferences.findParticipantById(bob.id).getStatus());
        assertEquals(Conferences.KICKED, onBackend(id, bob.id).status);
    }

    @Test
    public void theServersEventsUpdateTheParticipants() throws Throwable {
        String id = await(conferences.create(null, null, null)).getId();
        Conference conference = await(conferences.join(id));

        // Here Bob joins after Ada, so she learns of him only through the server's events, not at
        // join time.
        bob.join(id);
        idleUntil(() -> heard.contains(bob.id)); // the app hears of Bob once he is a participant
        assertEquals(ConferenceParticipantStatus.ON_AIR, conferences.findParticipantById(bob.id).getStatus());

        // Bob kicks Ada: her conference is over
        bob.post("v1/conferences/" + id + "/kick/" + ada, new JSONObject());
        // This LEFT comes from the server's kick event, not from a call of leave.
        idleUntil(() -> heard.contains(ConferenceStatus.LEFT));
        assertEquals(ConferenceStatus.LEFT, conference.getState());
        assertFalse(conferences.isInConference());
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());
    }

    @Test
    public void replaysARecordedConference() throws Throwable {
        String id = conferenceWithBob();
        // The replay is a separate conference with its own id, which Ada joins as a listener.
        Conference replay = await(conferences.replay(id, 1000));

        assertNotEquals(id, replay.getId());
        assertEquals(ConferenceStatus.JOINED, replay.getState());
        assertEquals(LocalConferenceType.REPLAY, conferences.getCurrentConference().getConferenceType());
        assertTrue(conferences.getCurrentConference().isListener());
        // the replay plays what Bob sent
        assertTrue(onBackend(replay.getId(), ada).answers.containsKey(bob.id));
        // Bob's camera stream appears in the replay too.
        idleUntil(() -> null != camera(bob.id));
    }

    @Test
    public void getsTheStatusOfAConference() throws Throwable {
        String id = conferenceWithBob();
        // Ada created this conference but never joined it.
        ConferenceStatusResult status = await(conferences.getConferenceStatus(id));

        assertEquals(id, status.conferenceId);
        assertTrue(status.isLive);
        // Only Bob joined, so he is the first listed user.
        Participant participant = status.getConferenceUsers().get(0);
        assertEquals(bob.id, participant.getId());
        assertEquals(ConferenceParticipantStatus.ON_AIR, participant.getStatus());
    }

    @Test
    public void aStatusAnswerWithoutABodyResolvesNull() throws Throwable {
        // A mock server answers the status request with 204 No Content; with no body, the promise
        // must resolve to null instead of failing.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(204));
        IRestApiOutConference api = new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(JacksonConverterFactory.create()).build().create(IRestApiOutConference.class);
        // The promiseable is built directly on the mock server's API, so the request never reaches
        // the test backend.
        assertNull(await(new GetConferenceStatusPromiseable(conferences, CalvofenSDK.mediaDevice(), api, null,
                conferences.getEventBus()).createPromise()));
        // Shut down only after the await, once the queued response has been served.
        server.shutdown();
    }

    @Test
    public void joiningAFullConferenceRejects() throws Throwable {
        String id = await(conferences.create(null, null, null)).getId();
        // Bob fills the single place, so Ada's join must be refused.
        backend.conferences.find(id).capacity = 1;
        bob.join(id);
        try {
            await(conferences.join(id));
            fail();
        } catch (ConferenceAtMaxCapacityError expected) {
            // The conference object keeps the ERROR state, while the service reports no conference
            // and the media taken for the join is released.
            assertEquals(ConferenceStatus.ERROR, conferences.getConference().getState());
            assertFalse(conferences.isInConference());
            assertFalse(CalvofenSDK.mediaDevice().hasMedia());
        }
    }

    @Test
    public void aJoinRejectedForItsForwardingLeavesTheNextJoinWorking() throws Throwable {
        String id = conferenceWithBob();
        try {
            // Asking for 5 forwarded videos makes this join reject with IllegalStateException,
            // without leaving Ada in a conference.
            await(conferences.join(id, forwarding(id, 5)));
            fail();
        } catch (IllegalStateException expected) {
            assertFalse(conferences.isInConference());
        }

        // with no video forwarded, Bob's camera stream is there without its video
        await(conferences.join(id, forwarding(id, 0)));
        idleUntil(() -> null != camera(bob.id));
        // The fake stream still holds Bob's video track underneath; videoTracks hides it because
        // nothing is forwarded.
        assertEquals(1, ((FakeMediaStream) camera(bob.id)).underlyingVideoTracks().size());
        assertTrue(camera(bob.id).videoTracks().isEmpty());
    }

    /**
     * The server tells Ada whose videos it forwards to her.
     */
    private void forward(String conferenceId, List<String> participantIds) {
        // Builds the server's forwarding event by hand and pushes it over Ada's socket, with no
        // REST call in between.
        VideoForwardedChangedEvent event = new VideoForwardedChangedEvent();
        event.conferenceId = conferenceId;
        event.videoForwardedId = participantIds;
        backend.sockets.push(ada, event);
    }

    @Test
    public void aStreamWithoutAudioShowsItsVideoAgainWhenForwardedAgain() throws Throwable {
        String id = conferenceWithBob();
        await(conferences.join(id));
        // Bob stops only his audio, which leaves a camera stream with video alone.
        bob.post("v1/conferences/" + id + "/participants/" + bob.id + "/media/stop", new JSONObject().put("audio", true));
        idleUntil(() -> null != camera(bob.id) && camera(bob.id).audioTracks().isEmpty()
                && 1 == camera(bob.id).videoTracks().size());

        // With nothing forwarded, the stream now has no audio to keep it, so it disappears
        // altogether.
        forward(id, List.of());
        idleUntil(() -> null == camera(bob.id));
        // Forwarding Bob again brings the stream back with its video.
        forward(id, List.of(bob.id));
        idleUntil(() -> null != camera(bob.id) && 1 == camera(bob.id).videoTracks().size());

        forward(id, null); // no list: nobody's video is forwarded
        idleUntil(() -> null == camera(bob.id));
        forward(id, List.of(bob.id));
        idleUntil(() -> null != camera(bob.id) && 1 == camera(bob.id).videoTracks().size());
    }
}
