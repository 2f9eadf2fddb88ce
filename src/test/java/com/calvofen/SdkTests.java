package com.calvofen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.backend.Backend;
import com.calvofen.promise.Promise;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Shared by the SDK's tests and example: the backend stand-in, a new SDK for each test, and
 * waiting on the main looper, where the SDK delivers its promises.
 */
public final class SdkTests {
    private SdkTests() {
    }

    public static Backend startBackend() throws Exception {
        return new Backend().start(Backend.DEFAULT_PORT);
    }

    /**
     * The SDK is made once per process: its singleton is dropped so that the next setApplication
     * makes a new one.
     */
    public static void resetSdk() throws Exception {
        for (String name : new String[]{"CurrentInstance", "CurrentApplication", "CalvofenEnvironmentHolder"}) {
            Field field = CalvofenSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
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
            return new JSONObject(response.body().string()).getString("access_token");
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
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
        AtomicReference<Object[]> settled = new AtomicReference<>();
        promise.then(value -> {
            settled.set(new Object[]{value, null});
        }).error(error -> settled.set(new Object[]{null, error}));
        idleUntil(() -> null != settled.get());
        if (null != settled.get()[1]) throw (Throwable) settled.get()[1];
        @SuppressWarnings("unchecked") T value = (T) settled.get()[0];
        return value;
    }
}
