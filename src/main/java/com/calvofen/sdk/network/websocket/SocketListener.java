package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import okhttp3.WebSocket;

/**
 * Told by the WebSocketProxy of its socket's life.
 */
public interface SocketListener {
    /**
     * Called again with the new socket after each successful reconnection.
     */
    void onConnect(WebSocket webSocket);

    void onTextMessage(String text);

    /**
     * The backend refused the connection with this HTTP answer.
     */
    void onError(HttpException e);

    void onStateChanged(WebSocketState newState);

    /**
     * The socket closed at the SDK's request.
     */
    void onClose();

    /**
     * The backend closed the socket, or it could not be reconnected.
     */
    void onDisconnected();

    /**
     * Followed by onStateChanged(CONNECTING) when the delayed attempt starts, unless the socket is
     * closed meanwhile.
     */
    void onReconnecting();

    void onConnecting();
}
