/*
 * Immutable event carrying one expanded websocket state, which is fixed at construction and read
 * through the final public field.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;

/**
 * The session's websocket changed state, reconnections included.
 */
public class WebSocketExpandedStateChangeEvent {
    public final WebSocketExpandedState state;

    public WebSocketExpandedStateChangeEvent(WebSocketExpandedState state) {
        this.state = state;
    }
}
