/*
 * Wraps an InvitationBundle so that a subscriber to invitations receives it as a
 * BaseNotificationEvent.
 */
package com.calvofen.sdk.push.center.subscription.event;

import com.calvofen.sdk.push.center.invitation.InvitationBundle;

/**
 * An invitation received by a subscriber.
 */
public class InvitationReceivedNotificationEvent implements BaseNotificationEvent {
    /**
     * The same bundle object the constructor was given, not a copy.
     */
    public final InvitationBundle invitation;

    public InvitationReceivedNotificationEvent(InvitationBundle invitation) {
        this.invitation = invitation;
    }
}
