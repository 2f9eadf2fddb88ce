package com.calvofen.sdk.services.authenticate;

/**
 * State of the session's websocket, telling a reconnection apart from a first connection.
 */
public enum WebSocketExpandedState {
    /**
     * RECONNECTING, not CONNECTING, marks a connection that is being restored.
     */
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    CLOSED
}
