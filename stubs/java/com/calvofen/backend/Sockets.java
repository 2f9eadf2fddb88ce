/*
 * Stand-in for the conferencing backend's session websocket, which can not be had here: part of
 * the backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.calvofen.sdk.json.Event;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's websocket (stand-in for the backend's session socket): a participant with
 * an open session and a valid token connects on v1/session/websocket. It says who is connected,
 * and pushes events to a participant's sockets as the JSON of com.calvofen.sdk.json.Event, its
 * "type" property naming the event.
 */
public class Sockets {
    private final Backend backend;
    private final CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<>();

    private static class Connection {
        final String participantId;
        final String session;
        final WebSocket socket;

        Connection(String participantId, String session, WebSocket socket) {
            this.participantId = participantId;
            this.session = session;
            this.socket = socket;
        }
    }

    Sockets(Backend backend) {
        this.backend = backend;
        backend.route("GET", "v1/session/websocket", this::upgrade);
    }

    /**
     * Ids of the participants that have at least one open socket.
     */
    public Set<String> connected() {
        Set<String> ids = new TreeSet<>();
        for (Connection connection : connections) ids.add(connection.participantId);
        return ids;
    }

    public boolean isConnected(String participantId) {
        return connected().contains(participantId);
    }

    /**
     * Sends the event to every socket of the participant; gives how many it was sent to.
     */
    public int push(String participantId, Event event) {
        String text;
        try {
            text = Backend.JSON.writeValueAsString(event);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        int sent = 0;
        for (Connection connection : connections) {
            if (connection.participantId.equals(participantId) && connection.socket.send(text)) sent++;
        }
        return sent;
    }

    void closeSession(String session) {
        for (Connection connection : connections) {
            if (connection.session.equals(session)) close(connection);
        }
    }

    void closeAll() {
        for (Connection connection : connections) close(connection);
    }

    private void close(Connection connection) {
        connections.remove(connection);
        connection.socket.close(1000, "Session closed");
    }

    private MockResponse upgrade(Backend.Request request) {
        String participantId = backend.auth.user(request).id;
        String session = request.cookie(Auth.SESSION_COOKIE);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private Connection connection;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connection = new Connection(participantId, session, webSocket);
                connections.add(connection);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                connections.remove(connection);
                webSocket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connections.remove(connection);
            }
        });
    }
}
