/*
 * Keeps the screen bright during a call with local video by holding a screen-bright wake lock, and
 * re-applies that choice whenever the screen turns back on. acquire takes the lock and registers a
 * screen-on receiver only when video is on; otherwise it falls through to release. release drops
 * both, but only while the lock is held. shouldAcquire is the shared flag that tells the receiver
 * a call still wants the lock.
 */
package com.calvofen.sdk.media.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.calvofen.sdk.services.SensorsService;

@SuppressWarnings("FieldCanBeLocal")
public class ScreenSensor implements ConferenceLock {

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mProximityWakeLock;
    private Context mContext;
    private Intent registered = null;
    private boolean shouldAcquire = false;


    private static final int FLAG = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;


    private ScreenSensor() {

    }

    public ScreenSensor(Context context) {
        this();
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mProximityWakeLock = mPowerManager.newWakeLock(FLAG, "Sensor:");
    }

    @Override
    public void acquire(boolean withVideo) {
        // This is set before the branch, but acquire(false) ends in release, which clears it
        // again.
        shouldAcquire = true;
        try {
            if (null != mProximityWakeLock && !mProximityWakeLock.isHeld()) {
                if (withVideo) {
                    mProximityWakeLock.acquire();
                    registered = mContext.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                } else {
                    release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        shouldAcquire = false;
        try {
            // The receiver is registered only when the lock is taken, so it is unregistered only
            // while the lock is held, keeping the two paired.
            if (null != mProximityWakeLock && mProximityWakeLock.isHeld()) {
                mContext.unregisterReceiver(screenOnReceiver);
                mProximityWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isProximity() {
        return false;
    }

    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shouldAcquire) acquire(SensorsService.hasLocalVideo());
        }
    };
}
