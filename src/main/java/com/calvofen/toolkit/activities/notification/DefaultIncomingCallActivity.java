package com.calvofen.toolkit.activities.notification;

/**
 * DO NOT USE ANYMORE, use the com.calvofen.uxkit equivalent instead.
 */
@Deprecated
public class DefaultIncomingCallActivity extends com.calvofen.uxkit.activities.notification.DefaultIncomingCallActivity {

}
