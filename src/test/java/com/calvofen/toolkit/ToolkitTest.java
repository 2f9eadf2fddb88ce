/*
 * Starts the incoming call activity with an intent carrying an invitation bundle's extras, as a
 * push would, and reads the invitation back from the activity's intent.
 */
package com.calvofen.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.toolkit.activities.notification.DefaultIncomingCallActivity;
import com.calvofen.toolkit.activities.notification.IncomingBundleChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The deprecated toolkit's incoming call activity, started with an invitation as a push gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

    @Test
    public void theIncomingCallActivityStartsAndItsInvitationIsRead() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultIncomingCallActivity.class)
                .putExtras(new InvitationBundle("bob-id", "Bob", "bob-1", "conference-1", null).asBundle());
        // setup runs the activity through create, start and resume; that it is not finishing
        // afterwards shows it accepted the extras.
        DefaultIncomingCallActivity activity = Robolectric.buildActivity(DefaultIncomingCallActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        // The checker is built from the activity's own intent, so the values read are the ones the
        // activity received.
        InvitationBundle invitation = new IncomingBundleChecker(activity.getIntent(), null).getInvitation();
        assertEquals("conference-1", invitation.conferenceId);
        assertEquals("bob-id", invitation.inviter.getId());
        assertEquals("Bob", invitation.inviter.getInfo().getName());
    }
}
