package com.calvofen.uxkit.activities.notification;

import android.content.Intent;
import android.os.Bundle;

import com.calvofen.sdk.push.center.invitation.InvitationBundle;

/**
 * Reads the invitation an incoming call's intent carries, in extras named as the push's keys
 * (InvitationBundle: ConfId, UserId, DisplayName, ExternalId, AvatarUrl).
 */
public class IncomingBundleChecker {

    /**
     * Given by the app that shows the incoming call.
     */
    public interface IExtraBundleFillerListener {
    }

    private final Intent intent;

    /**
     * The listener is not kept.
     */
    public IncomingBundleChecker(Intent intent, IExtraBundleFillerListener listener) {
        this.intent = intent;
    }

    /**
     * Null when the intent names no conference.
     */
    public InvitationBundle getInvitation() {
        Bundle extras = intent.getExtras();
        // Requires only ConfId. The other keys may still be missing from the extras the bundle is
        // built from.
        return null == extras || !extras.containsKey("ConfId") ? null : new InvitationBundle(extras);
    }
}
