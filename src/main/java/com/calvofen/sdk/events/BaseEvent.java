package com.calvofen.sdk.events;

/**
 * Base of the REST answers that are also posted as events.
 */
public abstract class BaseEvent {
    /**
     * Each subclass names its own event type here.
     */
    public abstract String getType();
}
