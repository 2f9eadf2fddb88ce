package com.calvofen.sdk.media.constraints;

/**
 * Which local media a participant sends when it joins; by default audio and no video.
 */
public class Constraints {
    public boolean audio = true;
    public boolean video = false;

    public Constraints() {
    }

    /**
     * Video stays off; only whether audio is sent is chosen here.
     */
    public Constraints(boolean audio) {
        this.audio = audio;
    }
}
