/*
 * Base for subscription requests: it records the subscription's type and whether the request needs
 * a network call, and hides that flag from Jackson serialization while the public type field is
 * still serialized.
 */
package com.calvofen.sdk.push.center.subscription.register;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvofen.sdk.push.center.subscription.Subscription;

public class BaseSubscription {
    private boolean network = false;

    private BaseSubscription() {
        network = false;
    }

    /**
     * Package-private, so only classes in this package can call it; the network flag starts false
     * through this() and is then overwritten, and a null subscription throws when its type is
     * read.
     */
    BaseSubscription(Subscription subscription, boolean network) {
        this();
        this.network = network;
        this.type = subscription.type;
    }

    @JsonIgnore
    public final boolean isNetworkCall() {
        return network;
    }

    public String type;
}
