/*
 * Subscription request for participant-joined notifications on one alias; the private constructor
 * takes the type from Subscription.ParticipantJoined and sets the network flag to true, leaving
 * the alias to the public constructor.
 */
package com.calvofen.sdk.push.center.subscription.register;

import com.calvofen.sdk.push.center.subscription.Subscription;

public class SubscribeParticipantJoined extends BaseSubscription {
    public String conferenceAlias;

    private SubscribeParticipantJoined() {
        super(Subscription.ParticipantJoined, true);
    }

    /**
     * The alias is stored unchanged, null included, after this() has set type and network flag.
     */
    public SubscribeParticipantJoined(String alias) {
        this();
        this.conferenceAlias = alias;
    }

    @Override
    public String toString() {
        return "SubscribeParticipantJoined{" +
                "conferenceAlias='" + conferenceAlias + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
