package com.calvofen.toolkit.activities.notification;

import android.content.Intent;

/**
 * DO NOT USE ANYMORE, use the com.calvofen.uxkit equivalent instead.
 */
@Deprecated
public class IncomingBundleChecker extends com.calvofen.uxkit.activities.notification.IncomingBundleChecker {

    /**
     * The listener is passed unchanged to the com.calvofen.uxkit parent, which does all the work.
     */
    public IncomingBundleChecker(Intent intent, IExtraBundleFillerListener listener) {
        super(intent, listener);
    }
}
