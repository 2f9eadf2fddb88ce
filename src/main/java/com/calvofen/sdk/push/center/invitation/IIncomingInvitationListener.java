package com.calvofen.sdk.push.center.invitation;

import android.content.Context;

/**
 * Told by the NotificationCenter of incoming invitations and of their cancellation.
 */
public interface IIncomingInvitationListener {
    void onInvitation(Context context, InvitationBundle invitationBundle);

    /**
     * A cancellation carries only the conference id, not the invitation bundle it cancels.
     */
    void onInvitationCanceled(Context context, String conferenceId);
}
