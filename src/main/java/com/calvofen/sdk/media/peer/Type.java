package com.calvofen.sdk.media.peer;

/**
 * The kind of a session description; its name, in lower case, is the SDP type ("offer",
 * "answer").
 */
public enum Type {
    /**
     * These numbers come from value(), not ordinal(), so they stay the same if the constants are
     * reordered.
     */
    OFFER(0),
    ANSWER(1);

    private final int value;

    Type(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
