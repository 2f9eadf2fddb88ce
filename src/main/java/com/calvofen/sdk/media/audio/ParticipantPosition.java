package com.calvofen.sdk.media.audio;

/**
 * Where a participant is heard from in spatial audio.
 */
public class ParticipantPosition {

    /**
     * Both fields are final and set only by the constructor.
     */
    public final double angle;
    public final double distance;

    public ParticipantPosition(double angle, double distance) {
        this.angle = angle;
        this.distance = distance;
    }
}
