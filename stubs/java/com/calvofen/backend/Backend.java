/*
 * Stand-in for the conferencing backend (its REST paths and websocket), which can not be had here,
 * on okhttp's MockWebServer.
 */
package com.calvofen.backend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the conferencing backend: the REST paths of the SDK's Retrofit interfaces
 * (ICalvofenRService and the IRestApi* interfaces) and its websocket, served by okhttp's
 * MockWebServer on 127.0.0.1. Each concern keeps its own state and routes its own paths:
 * {@link Auth} (tokens, users, sessions), {@link Sockets} (who is connected, events pushed to
 * a participant), {@link Conferences} (conferences, their participants, invitations, offers and
 * answers, replays), {@link Media} (each participant's media, renegotiation offers),
 * {@link Messaging} (messages broadcast in a conference, subscriptions to notifications) and
 * {@link Telemetry} (the stats payloads participants post). A new concern takes the Backend in its constructor, calls
 * {@link #route(String, String, Handler)} for its paths, and is created in the constructor below.
 * <p>
 * Run it alone with {@code main [port]} (8089 by default).
 */
public class Backend {
    public static final int DEFAULT_PORT = 8089;

    static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public final Auth auth;
    public final Sockets sockets;
    public final Conferences conferences;
    public final Telemetry telemetry;
    public final Messaging messaging;

    // MockWebServer logs one line per request otherwise; held, since loggers are weakly kept
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    public Backend() {
        auth = new Auth(this);
        sockets = new Sockets(this);
        conferences = new Conferences(this);
        telemetry = new Telemetry(this);
        messaging = new Messaging(this);
        new Media(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return Backend.this.dispatch(request);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new Backend().start(port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    public Backend start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public void shutdown() throws IOException {
        sockets.closeAll();
        server.shutdown();
    }

    /**
     * Answers one request; a {@link Refusal} thrown by it becomes its status and error body.
     */
    public interface Handler {
        MockResponse handle(Request request) throws Exception;
    }

    /**
     * Serves METHOD on a path such as "v1/conferences/{conferenceId}/join": a {name} segment
     * matches any one segment and is given as request.param(name).
     */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path.split("/"), handler));
    }

    private MockResponse dispatch(RecordedRequest recorded) {
        String path = recorded.getRequestUrl().encodedPath().replaceAll("^/+|/+$", "");
        String[] segments = path.split("/");
        for (Route route : routes) {
            Map<String, String> params = route.match(recorded.getMethod(), segments);
            if (null == params) continue;
            try {
                return route.handler.handle(new Request(recorded, params));
            } catch (Refusal refusal) {
                return error(refusal.code, refusal.errorCode, refusal.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return error(500, 0, String.valueOf(e));
            }
        }
        return error(404, 0, "No route for " + recorded.getMethod() + " /" + path);
    }

    public static MockResponse json(Object body) {
        try {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(JSON.writeValueAsString(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The error body the SDK reads as ServerErrorMessage.
     */
    public static MockResponse error(int status, int errorCode, String reason) {
        Map<String, Object> body = new HashMap<>();
        body.put("error_code", errorCode);
        body.put("error_reason", reason);
        return json(body).setResponseCode(status);
    }

    /**
     * Thrown by a handler to refuse the request with a status and an error code.
     */
    public static class Refusal extends RuntimeException {
        final int code;
        final int errorCode;

        public Refusal(int code, int errorCode, String reason) {
            super(reason);
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    public static class Request {
        public final RecordedRequest recorded;
        private final Map<String, String> params;
        private final String body;

        Request(RecordedRequest recorded, Map<String, String> params) {
            this.recorded = recorded;
            this.params = params;
            this.body = recorded.getBody().readUtf8();
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return recorded.getHeader(name);
        }

        public String body() {
            return body;
        }

        public <T> T body(Class<T> klass) {
            try {
                return JSON.readValue(body, klass);
            } catch (IOException e) {
                throw new Refusal(400, 0, "Unreadable body: " + e.getMessage());
            }
        }

        /**
         * The value of a cookie the request carries, or null.
         */
        public String cookie(String name) {
            for (String header : recorded.getHeaders().values("Cookie")) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (2 == nameValue.length && nameValue[0].equals(name)) return nameValue[1];
                }
            }
            return null;
        }
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        Map<String, String> match(String requestMethod, String[] path) {
            if (!method.equals(requestMethod) || segments.length != path.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }
}
