package com.calvofen.sdk.json;

/**
 * Sent on the websocket to acknowledge the event of the given id.
 */
public class AckMessage {
    /**
     * A final field with an initializer is still serialized, so every ack sends type "Ack".
     */
    public final String type = "Ack";
    public final String id;

    public AckMessage(String id) {
        this.id = id;
    }
}
