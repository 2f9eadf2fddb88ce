package com.calvofen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.backend.Backend;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ParticipantInfo;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the SDK's tests and example: the backend stand-in, a new SDK for each test, and
 * waiting on the main looper, where the SDK delivers its promises.
 */
public final class SdkTests {
    private SdkTests() {
    }

    public static Backend startBackend() throws Exception {
        // Fixed port: clientAccessToken and RemoteParticipant build their URLs from DEFAULT_PORT.
        return new Backend().start(Backend.DEFAULT_PORT);
    }

    /**
     * The SDK is made once per process: its singleton is dropped so that the next setApplication
     * makes a new one. The default bus is dropped too, so that the old SDK's services, still
     * registered on it, do not hear the new one's events.
     */
    public static void resetSdk() throws Exception {
        // These names must match CalvofenSDK's static fields; a renamed field makes this throw
        // NoSuchFieldException.
        for (String name : new String[]{"CurrentInstance", "CurrentApplication", "CalvofenEnvironmentHolder"}) {
            Field field = CalvofenSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // EventBus.getDefault() creates a new default bus once this field is null.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * A new SDK for the application, the subscriber registered on its bus and a session open for
     * Ada, her socket connected: her participant id.
     */
    public static String openAdaSession(Backend backend, Object subscriber) throws Throwable {
        resetSdk();
        CalvofenSDK.setApplication(RuntimeEnvironment.getApplication());
        CalvofenSDK.initialize("app-key", "app-secret");
        CalvofenSDK.instance().register(subscriber);
        await(CalvofenSDK.session().open(new ParticipantInfo("Ada", "ada-1", null)));
        String ada = CalvofenSDK.session().getParticipantId();
        // Waits until both the SDK and the backend see the socket.
        idleUntil(() -> CalvofenSDK.session().isSocketOpen() && backend.sockets.isConnected(ada));
        return ada;
    }

    /**
     * Ada leaves the conference she is in, if any; the subscriber is unregistered and her session
     * closed.
     */
    public static void closeAdaSession(Object subscriber) throws Throwable {
        // Leaves only when in a conference; the subscriber goes before close, so it does not hear
        // the closing events.
        if (CalvofenSDK.conference().isInConference()) await(CalvofenSDK.conference().leave());
        CalvofenSDK.instance().unregister(subscriber);
        await(CalvofenSDK.session().close());
    }

    /**
     * What an app's server does for its app: asks the backend for a client access token.
     */
    public static String clientAccessToken() throws Exception {
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + Backend.DEFAULT_PORT + "/v1/oauth2/client-access-token")
                .header("Authorization", Credentials.basic("app-key", "app-secret"))
                .post(new FormBody.Builder().add("grant_type", "client_credentials").build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-JSON error body, or one with no access_token, throws JSONException.
            return new JSONObject(response.body().string()).getString("access_token");
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds of 10 ms sleep give the 20 s, plus the time spent idling.
        for (int i = 0; i < 2000; i++) {
            // Runs the main looper's pending tasks; promises deliver there, so without this
            // nothing settles.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    /**
     * The value the promise resolves with; the error it rejects with is thrown.
     */
    public static <T> T await(Promise<T> promise) throws Throwable {
        // Holds {value, null} or {null, error}; the array is never null once settled, so a promise
        // resolving with null still ends the wait.
        AtomicReference<Object[]> settled = new AtomicReference<>();
        promise.then(value -> {
            settled.set(new Object[]{value, null});
        }).error(error -> settled.set(new Object[]{null, error}));
        idleUntil(() -> null != settled.get());
        if (null != settled.get()[1]) throw (Throwable) settled.get()[1];
        @SuppressWarnings("unchecked") T value = (T) settled.get()[0];
        return value;
    }

    /**
     * Another participant, as another device would be (the SDK is one per process): its own
     * session on the backend stand-in, its socket, and REST calls of its own.
     */
    public static class RemoteParticipant implements Closeable {
        private static final String URL = "http://127.0.0.1:" + Backend.DEFAULT_PORT + "/";
        public final String id;
        private final OkHttpClient client = new OkHttpClient();
        private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        private final String token;
        private final String cookie;
        private final WebSocket socket;

        /**
         * Logs in and connects its socket.
         */
        public RemoteParticipant(Backend backend, String name, String externalId) throws Exception {
            token = clientAccessToken();
            try (Response response = call("v1/session/identify", new JSONObject().put("name", name).put("externalId", externalId))) {
                // Keeps only name=value before the first ';'; no Set-Cookie header throws
                // NullPointerException.
                cookie = response.header("Set-Cookie").split(";")[0];
                id = new JSONObject(response.body().string()).getString("id");
            }
            socket = client.newWebSocket(request("v1/session/websocket").build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Called on OkHttp's thread; the queue hands messages to next on the test
                    // thread.
                    heard.add(text);
                }
            });
            // Waits until the backend sees the socket so pushes made after construction reach it.
            idleUntil(() -> backend.sockets.isConnected(id));
        }

        private Request.Builder request(String path) {
            Request.Builder builder = new Request.Builder().url(URL + path).header("Authorization", "Bearer " + token);
            // During the identify call cookie is not yet assigned and reads null, so that request
            // goes without it.
            return null == cookie ? builder : builder.header("Cookie", cookie);
        }

        private Response call(String path, JSONObject body) throws IOException {
            return client.newCall(request(path).post(RequestBody.create(MediaType.get("application/json"), body.toString())).build()).execute();
        }

        /**
         * POSTs the body; the JSON answer, or an IOException naming the refusal.
         */
        public JSONObject post(String path, JSONObject body) throws Exception {
            try (Response response = call(path, body)) {
                String text = response.body().string();
                if (!response.isSuccessful()) throw new IOException(response.code() + " " + text);
                return new JSONObject(text);
            }
        }

        /**
         * Joins as a USER sending audio and video.
         */
        public JSONObject join(String conferenceId) throws Exception {
            JSONObject constraints = new JSONObject().put("audio", true).put("video", true);
            return post("v1/conferences/" + conferenceId + "/join", new JSONObject().put("participantType", "USER")
                    .put("options", new JSONObject().put("constraints", constraints)));
        }

        /**
         * The next event of that type pushed to it (others are skipped); fails after 5 s.
         */
        public JSONObject next(String type) throws Exception {
            // The 5 s wait restarts for each message received, so skipping many events can take
            // longer in total.
            for (String text; null != (text = heard.poll(5, TimeUnit.SECONDS)); ) {
                JSONObject event = new JSONObject(text);
                if (type.equals(event.optString("type"))) return event;
            }
            throw new AssertionError("No " + type + " pushed to " + id);
        }

        @Override
        public void close() {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, null);
        }
    }
}
