/*
 * Immutable event carrying one websocket state, which is fixed at construction and read through
 * the public field.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.services.authenticate.WebSocketState;

/**
 * The session's websocket changed state.
 */
public class SocketStateChangeEvent {
    public final WebSocketState state;

    public SocketStateChangeEvent(WebSocketState state) {
        this.state = state;
    }
}
