/*
 * Checks two message paths between the SDK's user and a second participant, who is driven through
 * the backend's REST and socket interfaces: a chat message sent and answered, and a raw command
 * broadcast. Each test starts from a fresh session in which the remote participant joins the
 * conference before the SDK does. The Heard subscriber records what the event bus delivers, so a
 * test can wait on its lists. A command sent to a conference already left must reject with the
 * send origin and a 403 code.
 */
package com.calvofen.sdk.services;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.SdkTests.RemoteParticipant;
import com.calvofen.backend.Backend;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.services.chat.ChatMessageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Ada, the SDK's participant, and Bob, another device's, are in a conference and message each
 * other through the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * One backend serves every test of the class: it starts before the first test and shuts down
     * after the last.
     */
    private static Backend backend;
    private final Heard subscriber = new Heard();
    private String ada;
    private RemoteParticipant bob;
    private Conference conference;

    /**
     * The chat and raw messages the SDK's bus carries, on the main thread.
     */
    public static class Heard {
        /**
         * Copy-on-write lists let the test thread read them while the main thread appends, without
         * a ConcurrentModificationException.
         */
        final List<ChatMessageEvent> chats = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ChatMessageEvent event) {
            chats.add(event);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(MessageReceived event) {
            messages.add(event.message);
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
    public void joinAConference() throws Throwable {
        // The session is opened first, and Bob joins before Ada, so he is already in the
        // conference when the SDK joins it.
        ada = SdkTests.openAdaSession(backend, subscriber);
        bob = new RemoteParticipant(backend, "Bob", "bob-1");
        String id = await(CalvofenSDK.conference().create(null, null, null)).getId();
        bob.join(id);
        conference = await(CalvofenSDK.conference().join(id));
    }

    @After
    public void closeSessions() throws Throwable {
        SdkTests.closeAdaSession(subscriber);
        bob.close();
    }

    private void bobBroadcasts(String message) throws Exception {
        // Sends the given text to every participant, as the remote participant, through the
        // conference's broadcast endpoint.
        bob.post("v1/conferences/" + conference.getId() + "/broadcast", new JSONObject().put("message", message));
    }

    @Test
    public void chatsWithTheOtherParticipant() throws Throwable {
        assertTrue(await(CalvofenSDK.chat().sendMessage(conference, new ChatMessage("Hello Bob"))));
        // The remote side reads the next ConferenceMessageReceived event; its message field holds
        // the chat as a JSON string, which is parsed again below.
        JSONObject received = bob.next("ConferenceMessageReceived");
        assertEquals(ada, received.getString("userId"));
        JSONObject chat = new JSONObject(received.getString("message"));
        assertEquals("Hello Bob", chat.getString("content"));

        // Bob answers in the same form: Ada's app hears his text, from him
        bobBroadcasts(chat.put("ownerId", bob.id).put("content", "Hello Ada").toString());
        // Runs the main looper until the first chat event arrives; the event takes its sender from
        // the ownerId set above, giving Bob's id and the name he joined with.
        idleUntil(() -> !subscriber.chats.isEmpty());
        ChatMessageEvent event = subscriber.chats.get(0);
        assertEquals("Hello Ada", event.message.content);
        assertEquals(bob.id, event.participant.getId());
        assertEquals("Bob", event.participant.getInfo().getName());
    }

    @Test
    public void broadcastsACommand() throws Throwable {
        // The command goes out as a raw string, and the remote side gets it unchanged along with
        // the conference and sender ids.
        assertTrue(await(CalvofenSDK.command().send(conference.getId(), "{\"command\":\"mute\"}")));
        JSONObject received = bob.next("ConferenceMessageReceived");
        assertEquals(conference.getId(), received.getString("conferenceId"));
        assertEquals(ada, received.getString("userId"));
        assertEquals("{\"command\":\"mute\"}", received.getString("message"));

        // a command is no chat message
        String command = "{\"command\":\"unmute\",\"target\":\"all\"}";
        bobBroadcasts(command);
        idleUntil(() -> subscriber.messages.contains(command));
        // Waiting on the raw message alone does not rule out a chat event posted after it, so the
        // main looper is idled once more before checking that none came.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriber.chats.isEmpty());
    }

    @Test
    public void aCommandToAConferenceOneLeftRejects() throws Throwable {
        // After leaving, the server refuses the send; the promise rejects with a
        // ServerErrorException that keeps the call's origin and the HTTP code.
        await(CalvofenSDK.conference().leave());
        try {
            await(CalvofenSDK.command().send(conference.getId(), "{\"command\":\"mute\"}"));
            fail();
        } catch (ServerErrorException expected) {
            assertEquals(ServerErrorOrigin.SEND, expected.origin);
            assertEquals(403, expected.httpException.code);
        }
    }
}
