/*
 * Subscription request for conference-created notifications on one alias; the private constructor
 * fixes the type from Subscription.Created and marks it as a network call, so callers only supply
 * the alias.
 */
package com.calvofen.sdk.push.center.subscription.register;

import com.calvofen.sdk.push.center.subscription.Subscription;

public class SubscribeConferenceCreated extends BaseSubscription {
    public String conferenceAlias;

    private SubscribeConferenceCreated() {
        super(Subscription.Created, true);
    }

    /**
     * The alias is stored as given, null included; type and network flag are already set by the
     * private constructor.
     */
    public SubscribeConferenceCreated(String alias) {
        this();
        this.conferenceAlias = alias;
    }

    @Override
    public String toString() {
        return "SubscribeConferenceCreated{" +
                "conferenceAlias='" + conferenceAlias + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
