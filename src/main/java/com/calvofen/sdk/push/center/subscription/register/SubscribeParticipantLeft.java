/*
 * Subscription request for participant-left notifications on one alias; the private constructor
 * takes the type from Subscription.ParticipantLeft and sets the network flag to true, leaving the
 * alias to the public constructor.
 */
package com.calvofen.sdk.push.center.subscription.register;

import com.calvofen.sdk.push.center.subscription.Subscription;

public class SubscribeParticipantLeft extends BaseSubscription {
    public String conferenceAlias;

    private SubscribeParticipantLeft() {
        super(Subscription.ParticipantLeft, true);
    }

    /**
     * The alias is stored unchanged, null included, after this() has set type and network flag.
     */
    public SubscribeParticipantLeft(String alias) {
        this();
        this.conferenceAlias = alias;
    }

    @Override
    public String toString() {
        return "SubscribeParticipantLeft{" +
                "conferenceAlias='" + conferenceAlias + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
