package com.calvofen.sdk.media.peer;

import java.util.List;

/**
 * A session description with the ICE candidates sent along with it.
 */
public class SdpMessage {
    private final SdpDescription description;
    private final List<?> candidates;

    /**
     * Stores the list reference as given, so later changes to the list show here.
     */
    public SdpMessage(SdpDescription description, List<?> candidates) {
        this.description = description;
        this.candidates = candidates;
    }

    public SdpDescription getDescription() {
        return description;
    }
}
