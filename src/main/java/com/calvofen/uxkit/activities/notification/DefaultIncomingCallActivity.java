package com.calvofen.uxkit.activities.notification;

import android.app.Activity;

/**
 * The activity an incoming call shows, kept for the deprecated toolkit one; its intent carries the
 * invitation, which an IncomingBundleChecker reads.
 */
public class DefaultIncomingCallActivity extends Activity {
}
