package com.calvofen.sdk.media.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximitySensor implements ConferenceLock, SensorEventListener {


    private static final String TAG = "Sensor";

    private SensorManager mSensorManager;
    private Sensor        mProximity;
    private Context       mContext;
    private PowerManager.WakeLock mScreenOn;
    private PowerManager.WakeLock mScreenOff;
    /**
     * Starts at FAR, so acquiring before any sensor reading selects the screen-on lock.
     */
    private float mLast = FAR;

    private boolean acquired = false;

    private ProximitySensor() {

    }


    private static final float NEAR = 0F;
    private static final float FAR = 5F;

    public ProximitySensor(Context context) {
        this();
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (null != mSensorManager) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            // Both locks share one tag; mScreenOn wakes and brightens the screen, mScreenOff lets
            // the proximity sensor switch it off.
            mScreenOn = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + ":");
            mScreenOff = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG + ":");
        }
    }


    @Override
    public void acquire(boolean withVideo) {
        Log.d(TAG, "acquire: " + acquired + " ");
        if (!acquired && null != mSensorManager) {
            acquired = mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Log.d(TAG, "acquire: " + "now " + acquired + " ");

        //depending on the last value received, re-enable the mProximity detection mode
        updateLock();
    }

    @Override
    public void release() {
        if (acquired) {
            mSensorManager.unregisterListener(this);
            acquired = false;
        }
        // Resetting to FAR makes the next acquire start with the screen-on lock instead of a stale
        // near reading.
        mLast = FAR;
        releaseLocks();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values.length > 0) mLast = event.values[0];
        updateLock();
    }

    private void updateLock() {
        try {
            // Readings at or above FAR, or at the sensor's maximum range (a sensor whose range ends
            // below FAR reads that when far), count as far; any smaller value, including NEAR,
            // counts as near. Only one of the two locks is held at a time: the other is released
            // first, and a lock already held is not taken again, since each is released once.
            if (mLast >= FAR || (null != mProximity && mLast >= mProximity.getMaximumRange())) {
                if (mScreenOff.isHeld()) mScreenOff.release();
                if (!mScreenOn.isHeld()) mScreenOn.acquire();
            } else {
                if (mScreenOn.isHeld()) mScreenOn.release();
                if (!mScreenOff.isHeld()) mScreenOff.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseLocks() {
        try {
            if (mScreenOn.isHeld()) mScreenOn.release();
            if (mScreenOff.isHeld()) mScreenOff.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isProximity() {
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
