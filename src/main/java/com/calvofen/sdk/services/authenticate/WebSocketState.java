package com.calvofen.sdk.services.authenticate;

/**
 * State of the session's websocket.
 */
public enum WebSocketState {
    /**
     * This is coarser than WebSocketExpandedState: a reconnection has no state of its own.
     */
    CONNECTING,
    CONNECTED,
    CLOSED
}
