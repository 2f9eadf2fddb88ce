/*
 * Each open bumps a generation counter and binds a new Listener to it, so callbacks from a
 * replaced socket are dropped. State flags are volatile because OkHttp calls back on its own
 * threads while delayed reconnects run on the main looper. The closing flag, set by cancel and
 * disconnect and cleared by connect, decides whether an end is reported as onClose, onDisconnected
 * or nothing.
 */
package com.calvofen.sdk.network.websocket;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One connection of the session's websocket. It connects with the access token and the cookies of
 * the HTTP layer and tells its listeners of each state and message. After a failure of the
 * transport it reconnects, up to MAX_RECONNECTIONS times in a row, before telling them it is
 * disconnected; a connection the backend refuses or closes is not retried.
 */
public class WebSocketProxy {
    private static final int MAX_RECONNECTIONS = 3;
    private static final long RECONNECTION_DELAY_MS = 1000;
    /**
     * Static and on the main looper, so every delayed reconnect runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final String versionName;
    /**
     * Copy-on-write so listeners can be added or removed during a dispatch; addIfAbsent keeps one
     * entry per listener.
     */
    private final CopyOnWriteArrayList<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private CalvofenHttp calvofenHttp;
    private OkHttpClient client;
    private volatile WebSocket webSocket;
    private volatile WebSocketExpandedState state = WebSocketExpandedState.CLOSED;
    private volatile boolean closing;
    private volatile int generation;
    /**
     * Transport failures in a row; reset by connect and by a successful onOpen.
     */
    private int reconnections;

    public WebSocketProxy(String versionName) {
        this.versionName = versionName;
    }

    public void addListener(SocketListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    /**
     * Connects to the socket URL of the HTTP layer, on the given client or, when null, on the HTTP
     * layer's fallback client (its cookie jar, and its renewal of a refused access token).
     */
    public void connect(CalvofenHttp calvofenHttp, OkHttpClient client) {
        this.calvofenHttp = calvofenHttp;
        this.client = null != client ? client : calvofenHttp.getClientFallback();
        // Clearing closing lets a proxy that was closed earlier connect again.
        closing = false;
        reconnections = 0;
        state = WebSocketExpandedState.CONNECTING;
        for (SocketListener listener : listeners) listener.onConnecting();
        open();
    }

    private void open() {
        Request.Builder request = new Request.Builder().url(calvofenHttp.getSocketUrl())
                .header("User-Agent", "CalvofenSDK/" + versionName);
        String token = calvofenHttp.getJwtToken();
        // With no token the socket is still opened, without an Authorization header.
        if (null != token) request.header("Authorization", "Bearer " + token);
        // The pre-increment happens before the Listener is built, so the previous socket's
        // listener stops being current from here on.
        webSocket = client.newWebSocket(request.build(), new Listener(++generation));
    }

    /**
     * Abrupt; the state is left as is until onFailure, seeing closing, sets CLOSED.
     */
    public void cancel() {
        closing = true;
        WebSocket socket = webSocket;
        if (null != socket) socket.cancel();
    }

    public void disconnect() {
        closing = true;
        WebSocket socket = webSocket;
        // Code 1000 is a normal closure; the state turns CLOSED at once, before the backend
        // confirms, and the later onClosed reports onClose.
        if (null != socket) socket.close(1000, null);
        state = WebSocketExpandedState.CLOSED;
    }

    public boolean isOpen() {
        return WebSocketExpandedState.CONNECTED == state;
    }

    public WebSocketExpandedState expandedSocketState() {
        return state;
    }

    public WebSocketState socketState() {
        switch (state) {
            case CONNECTED:
                return WebSocketState.CONNECTED;
            case CLOSED:
                return WebSocketState.CLOSED;
            // Every other state, CONNECTING and RECONNECTING included, maps to CONNECTING.
            default:
                return WebSocketState.CONNECTING;
        }
    }

    public boolean sendAck(AckMessage ack) {
        WebSocket socket = webSocket;
        String json = EventsFactory.getJson(ack);
        // Short-circuits: nothing is sent unless open, a socket exists and the ack serializes;
        // OkHttp's send also returns false when the socket is closing or its queue is full.
        return isOpen() && null != socket && null != json && socket.send(json);
    }

    /**
     * Callbacks of a socket that a later connect replaced are ignored.
     */
    private class Listener extends WebSocketListener {
        private final int socketGeneration;

        Listener(int socketGeneration) {
            this.socketGeneration = socketGeneration;
        }

        private boolean current() {
            return socketGeneration == generation;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (!current()) return;
            reconnections = 0;
            state = WebSocketExpandedState.CONNECTED;
            for (SocketListener listener : listeners) listener.onConnect(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!current()) return;
            for (SocketListener listener : listeners) listener.onTextMessage(text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the backend's close so onClosed follows; it runs for replaced sockets too,
            // so they still finish closing.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (!current()) return;
            state = WebSocketExpandedState.CLOSED;
            for (SocketListener listener : listeners) {
                if (closing) listener.onClose();
                else listener.onDisconnected();
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable throwable, Response response) {
            if (!current()) return;
            // A response means the handshake got an HTTP answer; listeners get onError, and since
            // a response is present no retry follows.
            if (null != response) {
                HttpException error = new HttpException(response, null);
                for (SocketListener listener : listeners) listener.onError(error);
            }
            if (closing) {
                // After cancel the failure ends in CLOSED without onClose or onDisconnected.
                state = WebSocketExpandedState.CLOSED;
            } else if (null == response && reconnections++ < MAX_RECONNECTIONS) {
                state = WebSocketExpandedState.RECONNECTING;
                for (SocketListener listener : listeners) listener.onReconnecting();
                handler.postDelayed(() -> {
                    // Checked again because cancel, disconnect or a new connect may come during
                    // the delay.
                    if (closing || !current()) return;
                    // Listeners hear CONNECTING while the state field stays RECONNECTING until
                    // onOpen.
                    for (SocketListener listener : listeners) listener.onStateChanged(WebSocketState.CONNECTING);
                    open();
                }, RECONNECTION_DELAY_MS * reconnections);
            } else {
                state = WebSocketExpandedState.CLOSED;
                for (SocketListener listener : listeners) listener.onDisconnected();
            }
        }
    }
}
