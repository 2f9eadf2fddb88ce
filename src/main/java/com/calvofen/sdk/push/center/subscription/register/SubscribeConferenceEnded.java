/*
 * Subscription request for conference-ended notifications on one alias; the private constructor
 * fixes the type from Subscription.Ended and the network flag to true, so callers only supply the
 * alias.
 */
package com.calvofen.sdk.push.center.subscription.register;

import com.calvofen.sdk.push.center.subscription.Subscription;

public class SubscribeConferenceEnded extends BaseSubscription {
    public String conferenceAlias;

    private SubscribeConferenceEnded() {
        super(Subscription.Ended, true);
    }

    /**
     * The alias is stored unchanged, with no null or empty check.
     */
    public SubscribeConferenceEnded(String alias) {
        this();
        this.conferenceAlias = alias;
    }

    @Override
    public String toString() {
        return "SubscribeConferenceEnded{" +
                "conferenceAlias='" + conferenceAlias + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
