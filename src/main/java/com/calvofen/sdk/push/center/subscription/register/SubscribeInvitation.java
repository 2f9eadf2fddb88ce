package com.calvofen.sdk.push.center.subscription.register;

import com.calvofen.sdk.push.center.subscription.Subscription;

/**
 * Subscription request for invitations; invitations are forwarded until it is unsubscribed.
 */
public class SubscribeInvitation extends BaseSubscription {
    public SubscribeInvitation() {
        // Registers under the server name Subscription.Invitation.type, that is "Invitation".
        super(Subscription.Invitation, true);
    }
}
