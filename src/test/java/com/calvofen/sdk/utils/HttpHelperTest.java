/*
 * Runs HttpHelper.promise against a local MockWebServer through a Retrofit client for the
 * conference REST interface. The test checks how HTTP failures become ServerErrorException or
 * ConferenceUtils errors, how a transport error passes through, and how a success is wrapped. Each
 * test gets a new server and client. settle pumps the main looper, where promise callbacks are
 * posted, until a value or an error comes back.
 */
package com.calvofen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.exceptions.ConferenceAtMaxCapacityError;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private final MockWebServer server = new MockWebServer();
    private IRestApiOutConference api;

    @Before
    public void setUp() throws IOException {
        // Callbacks go to the main looper's handler, so settle can run them by idling that looper.
        Promise.setHandler(new Handler(Looper.getMainLooper()));
        // Port 0 lets the system pick a free port on the loopback address; server.url then gives
        // the base URL.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        api = new Retrofit.Builder()
                .baseUrl(server.url("/"))
                .addConverterFactory(JacksonConverterFactory.create(
                        new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .build().create(IRestApiOutConference.class);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Runs the promise and the main looper until it settles; gives its value or its error.
     */
    private Object settle(Promise<?> promise) throws InterruptedException {
        // A one-element array lets the lambdas, which can only capture effectively final locals,
        // store the result; value and error share the one slot.
        Object[] result = new Object[1];
        promise.then(value -> {
            result[0] = value;
        }).error(error -> result[0] = error);
        // Polls up to 500 times, 10 ms apart (about five seconds), and returns null if nothing
        // arrived, so a promise resolving to null looks like one that never settled.
        for (int i = 0; i < 500 && null == result[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private ServerErrorException replyWith(int code, String body) throws InterruptedException {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        // The cast expects a rejection; a successful reply here would throw ClassCastException.
        return (ServerErrorException) settle(HttpHelper.promise(api.conferenceStatus("conf-1"),
                ServerErrorOrigin.CONFERENCE_STATUS));
    }

    @Test
    public void mapsHttpErrorsToTheirOriginAndTheFullConferenceError() throws Exception {
        ServerErrorException full = replyWith(403, "{\"error_code\":108,\"error_reason\":\"full\"}");
        assertEquals(ServerErrorOrigin.CONFERENCE_STATUS, full.origin);
        assertEquals(403, full.httpException.code);
        assertEquals(108, full.error.error_code);
        // Error code 108 in a 403 body maps, under JOIN, to the full-conference error.
        assertTrue(ConferenceUtils.handleConferenceHttpError(full.httpException, ServerErrorOrigin.JOIN)
                instanceof ConferenceAtMaxCapacityError);

        ServerErrorException forbidden = replyWith(403, "{\"error_code\":7}");
        // With code 7 and the same status, the result stays a ServerErrorException whose origin
        // becomes JOIN and whose HTTP exception is the very same object.
        ServerErrorException other = (ServerErrorException) ConferenceUtils
                .handleConferenceHttpError(forbidden.httpException, ServerErrorOrigin.JOIN);
        assertEquals(ServerErrorOrigin.JOIN, other.origin);
        assertSame(forbidden.httpException, other.httpException);

        // a body that is not an error message still gives a (default) error
        ServerErrorException notFound = replyWith(404, "not json");
        assertEquals(404, notFound.httpException.code);
        assertEquals(0, notFound.error.error_code);

        IOException transport = new IOException("down");
        // A throwable that is not an HTTP error comes back as the same instance.
        assertSame(transport, HttpHelper.manageThrowableOrServerError(transport, ServerErrorOrigin.JOIN));

        server.enqueue(new MockResponse().setBody("{\"conferenceId\":\"conf-1\",\"participants\":[{\"userId\":"
                + "\"user-1\",\"status\":\"IN_PROGRESS\",\"metadata\":{\"externalName\":\"Ann\"}}]}"));
        // A successful reply settles with an HttpAnswer whose object is the deserialized result,
        // with each participant's id read from userId.
        HttpHelper.HttpAnswer<?> answer = (HttpHelper.HttpAnswer<?>) settle(
                HttpHelper.promise(api.conferenceStatus("conf-1"), ServerErrorOrigin.CONFERENCE_STATUS));
        ConferenceStatusResult status = (ConferenceStatusResult) answer.object;
        assertEquals("user-1", status.getConferenceUsers().get(0).getId());
        // takeRequest returns requests in arrival order, and every request in this test targets
        // the same status path, so checking the first recorded one is enough.
        assertEquals("/v1/conferences/conf-1/status", server.takeRequest().getPath());
    }
}
