/*
 * Tests the SDK's singleton, initialization, tokens, region changes, event bus and session
 * lifecycle against one local backend that every test in the class shares. Before each test,
 * resetSdk drops the old SDK and setApplication makes a fresh one. Each test then initializes it
 * with either a key and secret or an access token. After each test, the backend's token lifetime
 * is restored and the subscriber is unregistered, so a shortened lifetime cannot leak into the
 * next test. openSession is the common step: the open promise must resolve true, and the socket
 * must be connected as seen from both the backend and the SDK.
 */
package com.calvofen;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.calvofen.backend.Auth;
import com.calvofen.backend.Backend;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalvofenSDKTest {
    /**
     * Started once for the class and shut down after its last test, so its state, such as the
     * token lifetime, carries over between tests unless reset.
     */
    private static Backend backend;
    private final Subscriber subscriber = new Subscriber();
    private final ParticipantInfo ada = new ParticipantInfo("Ada", "ada-1", null);

    /**
     * Collects socket states and participant updates from the bus. The copy-on-write list lets the
     * test thread stream over it in idleUntil while events are being added, without a
     * ConcurrentModificationException.
     */
    public static class Subscriber {
        final List<Object> heard = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(SocketStateChangeEvent event) {
            heard.add(event.state);
        }

        @Subscribe
        public void on(ParticipantUpdated event) {
            heard.add(event);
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
    public void newSdk() throws Exception {
        SdkTests.resetSdk();
        CalvofenSDK.setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Tests shorten the lifetime to 300 ms on the shared backend; restoring the default keeps
        // later tests' tokens from expiring mid-test.
        backend.auth.setTokenLifetime(Auth.DEFAULT_TOKEN_LIFETIME_MS);
        CalvofenSDK.instance().unregister(subscriber);
    }

    /**
     * Returns Ada's participant id once her socket is connected on both sides. A test that closes
     * the session right after relies on that.
     */
    private String openSession() throws Throwable {
        assertTrue(await(CalvofenSDK.session().open(ada)));
        String id = CalvofenSDK.session().getParticipantId();
        idleUntil(() -> backend.sockets.isConnected(id) && CalvofenSDK.session().isSocketOpen());
        return id;
    }

    @Test
    public void setApplicationMakesTheSdkOnce() {
        CalvofenSDK sdk = CalvofenSDK.instance();
        assertNotNull(sdk);
        // setApplication in newSdk already made the SDK. It is not initialized yet, but its
        // services are available.
        assertFalse(sdk.isInitialized());
        assertNotNull(CalvofenSDK.session());
        assertNotNull(CalvofenSDK.conference());
        assertNotNull(CalvofenSDK.telemetry());

        // A second setApplication keeps both the same instance and the application it was first
        // given.
        CalvofenSDK.setApplication(new Application());
        assertSame(sdk, CalvofenSDK.instance());
        assertSame(RuntimeEnvironment.getApplication(), sdk.getApplicationContext());
    }

    @Test
    public void openingBeforeInitializeRejects() throws Throwable {
        try {
            await(CalvofenSDK.session().open(ada));
            fail();
        } catch (IllegalStateException expected) {
            // The rejection carries an IllegalStateException, and no socket reached the backend.
            assertTrue(backend.sockets.connected().isEmpty());
        }
    }

    @Test
    public void keyAndSecretGetANewTokenWhenTheirsExpires() throws Throwable {
        backend.auth.setTokenLifetime(300);
        CalvofenSDK.initialize("app-key", "app-secret");
        assertTrue(CalvofenSDK.instance().isInitialized());
        openSession();

        // Waiting 400 ms outlasts the 300 ms token, so close must still succeed with the
        // credentials after the token has expired.
        Thread.sleep(400);
        assertTrue(await(CalvofenSDK.session().close()));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedByTheCallback() throws Throwable {
        backend.auth.setTokenLifetime(300);
        String expiring = SdkTests.clientAccessToken();
        // Only the token minted above has the 300 ms lifetime; tokens the callback fetches later
        // get the default.
        backend.auth.setTokenLifetime(Auth.DEFAULT_TOKEN_LIFETIME_MS);
        AtomicInteger refreshes = new AtomicInteger();
        // The callback counts its calls and returns null if fetching a token fails.
        CalvofenSDK.initialize(expiring, () -> {
            refreshes.incrementAndGet();
            try {
                return SdkTests.clientAccessToken();
            } catch (Exception e) {
                return null;
            }
        });

        Thread.sleep(400);
        String id = openSession();
        // After the 400 ms sleep the first token has expired, so opening the session needs exactly
        // one refresh.
        assertEquals(1, refreshes.get());
        assertTrue(backend.sockets.isConnected(id));
        await(CalvofenSDK.session().close());
    }

    @Test
    public void aRegionChangeKeepsTheSdkWorking() throws Throwable {
        CalvofenSDK.initialize("app-key", "app-secret");
        CalvofenSDK.region("eu");
        // After the region change the server URL still points at the local backend, so the session
        // below can open against it.
        assertEquals("http://127.0.0.1:8089/", CalvofenSDK.instance().getCalvofenEnvironmentHolder().getServerUrl());
        openSession();
        await(CalvofenSDK.session().close());
    }

    @Test
    public void anAccessTokenWithoutRefreshCallbackOpensASession() throws Throwable {
        // The cast picks the initialize overload that takes a refresh callback, since a bare null
        // would also fit a String parameter.
        CalvofenSDK.initialize(SdkTests.clientAccessToken(), (RefreshTokenCallback) null);
        openSession();
        await(CalvofenSDK.session().close());
    }

    @Test
    public void aRegionChangeBetweenSessionsKeepsTheSdkWorking() throws Throwable {
        CalvofenSDK.initialize("app-key", "app-secret");
        openSession();
        assertNotNull(await(CalvofenSDK.conference().create(null, null, null)));
        await(CalvofenSDK.session().close());

        // a region callback that runs once
        AbstractCalvofenEnvironmentHolder holder = CalvofenSDK.instance().getCalvofenEnvironmentHolder();
        AtomicInteger runs = new AtomicInteger();
        // The callback unregisters itself on its first run, so of the two region changes below
        // only the first reaches it: runs ends at 1.
        holder.register(new Callback<AbstractCalvofenEnvironmentHolder>() {
            @Override
            public void apply(AbstractCalvofenEnvironmentHolder original) {
                runs.incrementAndGet();
                original.unregister(this);
            }
        });
        CalvofenSDK.region("eu");
        CalvofenSDK.region("eu");
        assertEquals(1, runs.get());

        openSession();
        assertNotNull(await(CalvofenSDK.conference().create(null, null, null)));
        await(CalvofenSDK.session().close());
    }

    @Test
    public void registeredSubscribersHearTheSdkUntilUnregistered() {
        CalvofenSDK sdk = CalvofenSDK.instance();
        // Registration returns true for an object with @Subscribe methods; the anonymous Object
        // below has none and gets false.
        assertTrue(sdk.register(subscriber));
        sdk.getEventBus().post(new SocketStateChangeEvent(WebSocketState.CONNECTING));
        sdk.unregister(subscriber);
        sdk.getEventBus().post(new SocketStateChangeEvent(WebSocketState.CLOSED));
        // CONNECTING was posted while registered and CLOSED after unregistering, so only
        // CONNECTING is heard.
        assertEquals(List.of(WebSocketState.CONNECTING), subscriber.heard);

        assertFalse(sdk.register(new Object() {
        }));
    }

    @Test
    public void openingASessionLogsInAndConnectsTheSocket() throws Throwable {
        CalvofenSDK.initialize("app-key", "app-secret");
        CalvofenSDK.instance().register(subscriber);
        String id = openSession();

        // The backend stored the external id that Ada's session was opened with.
        assertEquals("ada-1", backend.auth.findUser(id).externalId);
        idleUntil(() -> subscriber.heard.contains(WebSocketState.CONNECTED));

        ParticipantUpdated pushed = new ParticipantUpdated();
        pushed.participantId = id;
        // The backend's push must report 1 here. The event then has to reach the subscriber
        // carrying Ada's id.
        assertEquals(1, backend.sockets.push(id, pushed));
        idleUntil(() -> subscriber.heard.stream().anyMatch(event -> event instanceof ParticipantUpdated
                && id.equals(((ParticipantUpdated) event).participantId)));
        await(CalvofenSDK.session().close());
    }

    @Test
    public void closingASessionClosesTheSocketAndLogsOut() throws Throwable {
        CalvofenSDK.initialize("app-key", "app-secret");
        CalvofenSDK.instance().register(subscriber);
        String id = openSession();

        assertTrue(await(CalvofenSDK.session().close()));
        assertFalse(backend.sockets.isConnected(id));
        assertFalse(CalvofenSDK.session().isSocketOpen());
        // After the close, the SDK has no participant id and no open socket, and the backend no
        // longer sees the socket as connected.
        assertNull(CalvofenSDK.session().getParticipantId());
        idleUntil(() -> subscriber.heard.contains(WebSocketState.CLOSED));
        try {
            await(CalvofenSDK.session().close());
            fail();
        } catch (Exception expected) {
            // the session is over on the backend too
        }
    }
}
