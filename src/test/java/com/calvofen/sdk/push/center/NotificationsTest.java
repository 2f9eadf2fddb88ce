/*
 * Tests the notification center end to end against a Backend started once for the class. Bob, a
 * RemoteParticipant, posts to the backend's conference paths. Ada's session is opened with the
 * Heard subscriber on the SDK bus. Conference events reach heard on the main thread, and
 * invitations and their cancellations reach told through the listener registered for the
 * full-screen incoming-call mode. Push invitations go straight to manageRemoteMessage as data
 * maps. idleUntil waits for the asynchronous effects, and the static filtering flag switches the
 * mode's version filter on for a single test.
 */
package com.calvofen.sdk.push.center;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.SdkTests.RemoteParticipant;
import com.calvofen.backend.Backend;
import com.calvofen.sdk.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.NotificationMode;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.management.VersionFilter;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceCreated;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceEnded;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantJoined;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ada, the SDK's participant, hears of the conferences Bob, another device's participant, holds on
 * the backend stand-in, and of his invitations; invitations also come as push data maps.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Shared by every test: started in startBackend and shut down in stopBackend.
     */
    private static Backend backend;
    /**
     * Filters out the full-screen mode on this device while a test says so.
     */
    private static volatile boolean filtering;
    /**
     * Matches only while filtering is true, and only for this device's own manufacturer and SDK
     * level. So it never matches outside anInvitationIsNotShownInAModeItsVersionFilterMatches.
     */
    private static final VersionFilter THIS_DEVICE = (manufacturer, sdkInt) ->
            filtering && Build.MANUFACTURER.equals(manufacturer) && Build.VERSION.SDK_INT == sdkInt;
    private final Heard subscriber = new Heard();
    /**
     * heard is the subscriber's own list, and told is filled by the listener. Both are
     * copy-on-write because callbacks append while the test thread reads and clears them.
     */
    private final List<String> heard = subscriber.heard;
    private final List<String> told = new CopyOnWriteArrayList<>();
    private String ada;
    private RemoteParticipant bob;

    /**
     * The notifications the SDK's bus carries, on the main thread.
     */
    public static class Heard {
        final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * Each handler appends a kind word, the alias and the conference id, for example "created
         * weekly" followed by the id.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ConferenceCreatedNotificationEvent event) {
            heard.add("created " + event.conferenceAlias + " " + event.conferenceId);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ParticipantJoinedNotificationEvent event) {
            heard.add("joined " + event.conferenceAlias + " " + event.conferenceId);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ParticipantLeftNotificationEvent event) {
            heard.add("left " + event.conferenceAlias + " " + event.conferenceId);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ConferenceEndedNotificationEvent event) {
            heard.add("ended " + event.conferenceAlias + " " + event.conferenceId);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(PushConferenceDestroyed event) {
            // A destroyed conference is recorded by its id alone, with no alias.
            heard.add("destroyed " + event.conferenceId);
        }
    }

    /**
     * What the app shows: each invitation (its conference and inviter) and cancellation.
     */
    private final IIncomingInvitationListener listener = new IIncomingInvitationListener() {
        @Override
        public void onInvitation(Context context, InvitationBundle invitation) {
            // Records the conference id, the inviter's id and the inviter's name. The test for
            // socket invitations expects these to be Bob's id and "Bob".
            told.add("invitation " + invitation.conferenceId + " " + invitation.inviter.getId() + " " + invitation.inviter.getInfo().getName());
        }

        @Override
        public void onInvitationCanceled(Context context, String conferenceId) {
            told.add("canceled " + conferenceId);
        }
    };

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
        // Gives Ada's id, which hearsTheSubscribedNotificationsOfAnAlias uses to push a socket
        // message straight to her.
        ada = SdkTests.openAdaSession(backend, subscriber);
        // register returns the center, so the listener and the version filter are chained onto the
        // same full-screen mode.
        NotificationCenter.instance.register(NotificationMode.FULLSCREEN_INCOMING_CALL, listener)
                .register(NotificationMode.FULLSCREEN_INCOMING_CALL, THIS_DEVICE);
        bob = new RemoteParticipant(backend, "Bob", "bob-1");
    }

    @After
    public void closeSessions() throws Throwable {
        SdkTests.closeAdaSession(subscriber);
        bob.close();
    }

    /**
     * Bob creates a conference of the alias, joins and leaves it, which ends it; gives its id.
     */
    private String bobHoldsAConference(String alias) throws Exception {
        // Creating, joining and then leaving yields the four events in the order created, joined,
        // left and ended, which is the order the alias test asserts.
        String id = bob.post("v1/conferences/create", new JSONObject().put("conferenceAlias", alias)).getString("conferenceId");
        bob.join(id);
        bob.post("v1/conferences/" + id + "/leave", new JSONObject());
        return id;
    }

    @Test
    public void hearsTheSubscribedNotificationsOfAnAlias() throws Throwable {
        // One subscription of each kind, all for the alias "weekly". Each is awaited, so all four
        // are active before Bob starts.
        List<BaseSubscription> subscriptions = List.of(new SubscribeConferenceCreated("weekly"),
                new SubscribeParticipantJoined("weekly"), new SubscribeParticipantLeft("weekly"),
                new SubscribeConferenceEnded("weekly"));
        for (BaseSubscription subscription : subscriptions) assertTrue(await(CalvofenSDK.notification().subscribe(subscription)));

        String id = bobHoldsAConference("weekly");
        // Waits for exactly four events before comparing, so the check covers both the content and
        // the order.
        idleUntil(() -> 4 == heard.size());
        assertEquals(List.of("created weekly " + id, "joined weekly " + id, "left weekly " + id, "ended weekly " + id), heard);

        // After unsubscribing, neither Bob's second conference nor a conference-created message
        // pushed straight down Ada's socket may be heard. The final check, where only "created
        // open" appears, proves it.
        for (BaseSubscription subscription : subscriptions) assertTrue(await(CalvofenSDK.notification().unsubscribe(subscription)));
        heard.clear();
        bobHoldsAConference("weekly");
        WebSocketConferenceCreated late = new WebSocketConferenceCreated(); // even if the server still told
        late.conferenceAlias = "weekly";
        backend.sockets.push(ada, late);
        // subscribing to the creation of an open conference's alias tells of it at once, after all the above
        String open = bob.post("v1/conferences/create", new JSONObject().put("conferenceAlias", "open")).getString("conferenceId");
        await(CalvofenSDK.notification().subscribe(new SubscribeConferenceCreated("open")));
        idleUntil(() -> !heard.isEmpty());
        assertEquals(List.of("created open " + open), heard);
    }

    @Test
    public void anInvitationAndItsCancellationComeThroughTheSocket() throws Throwable {
        // A conference with no alias is enough for an invitation.
        String id = bob.post("v1/conferences/create", new JSONObject()).getString("conferenceId");
        bob.join(id);
        // Invites the external id "ada-1", which the test expects to reach Ada's listener as an
        // invitation from Bob.
        bob.post("v1/conferences/" + id + "/invite", new JSONObject()
                .put("externalProfiles", new JSONArray().put(new JSONObject().put("externalId", "ada-1"))));
        idleUntil(() -> !told.isEmpty());
        assertEquals("invitation " + id + " " + bob.id + " Bob", told.get(0));

        // Bob leaving before Ada joins makes the listener hear a cancellation for the same
        // conference id.
        bob.post("v1/conferences/" + id + "/leave", new JSONObject()); // the conference ends before Ada joined
        idleUntil(() -> told.contains("canceled " + id));
    }

    @Test
    public void anInvitationAndItsCancellationComeAsPushes() throws Throwable {
        // The map holds Bob's id, name and external id and the conference id. NotifType picks the
        // message kind: the test expects "1" to give the invitation and "5" its cancellation.
        Map<String, String> push = new InvitationBundle(bob.id, "Bob", "bob-1", "conference-1", null).asMap();
        push.put("NotifType", "1");
        // manageRemoteMessage reports true and calls the listener before it returns, because told
        // is checked afterwards without idling.
        assertTrue(NotificationCenter.instance.manageRemoteMessage(RuntimeEnvironment.getApplication(), push));
        push.put("NotifType", "5");
        assertTrue(NotificationCenter.instance.manageRemoteMessage(RuntimeEnvironment.getApplication(), push));

        assertEquals(List.of("invitation conference-1 " + bob.id + " Bob", "canceled conference-1"), told);
        // The cancellation also posts a PushConferenceDestroyed on the bus. It is delivered on the
        // main thread, so the test idles until it is heard.
        idleUntil(() -> heard.contains("destroyed conference-1"));
    }

    @Test
    public void anInvitationIsNotShownInAModeItsVersionFilterMatches() throws Throwable {
        Map<String, String> push = new InvitationBundle(bob.id, "Bob", "bob-1", "conference-1", null).asMap();
        push.put("NotifType", "1");
        // filtering is static, so the finally block resets it even if the assertion fails.
        // Otherwise later tests would run with the filter matching.
        filtering = true;
        try {
            assertTrue(NotificationCenter.instance.manageRemoteMessage(RuntimeEnvironment.getApplication(), push));
        } finally {
            filtering = false;
        }
        // The message is still handled, since it returned true, but because the filter matched,
        // the listener is never called.
        assertTrue(told.isEmpty());
    }
}
