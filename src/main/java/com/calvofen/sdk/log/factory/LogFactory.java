package com.calvofen.sdk.log.factory;

import com.calvofen.sdk.log.endpoints.LogEndpoints;

/**
 * Holds the report server's endpoints; reports may go out once a participant is connected.
 */
public class LogFactory {
    /**
     * The one shared instance; the private constructor keeps any other from being made.
     */
    public static final LogFactory instance = new LogFactory();

    private LogEndpoints endpoints;
    private boolean connected;

    private LogFactory() {
    }

    public void init(LogEndpoints endpoints) {
        this.endpoints = endpoints;
    }

    public void connect() {
        connected = true;
    }
}
