package com.zalsalin.voice.devicemanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The OS side of audio routing: the AudioManager, the wired headset plug broadcast and the sticky
 * Bluetooth SCO audio state. Observers are registered under a token and run on the given executor.
 */
public class OsAudioManagerHelper {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<>();
    /**
     * Volatile because it is set and read on different threads without a lock. It records this
     * helper's calls, not the OS state.
     */
    private volatile boolean mBluetoothScoStarted;

    public OsAudioManagerHelper(Context context) {
        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The observer gets the state of each ACTION_HEADSET_PLUG broadcast, the sticky one included.
     */
    public void observeWiredHeadsetPlugState(Object token, Observer<WiredHeadsetPlugState> observer, Executor executor) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Converted on the broadcast thread so the device ids match the moment of the
                // broadcast. Only the delivery goes to the executor.
                WiredHeadsetPlugState state = toWiredHeadsetPlugState(intent);
                executor.execute(() -> observer.onEvent(state));
            }
        };
        synchronized (this.mReceivers) {
            // A token may own several receivers, and stopObserve unregisters them all.
            this.mReceivers.computeIfAbsent(token, key -> new ArrayList<>()).add(receiver);
        }
        this.mContext.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public void stopObserve(Object token) {
        List<BroadcastReceiver> receivers;
        synchronized (this.mReceivers) {
            // Removed under the lock but unregistered outside it. An unknown or already stopped
            // token does nothing.
            receivers = this.mReceivers.remove(token);
        }
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                this.mContext.unregisterReceiver(receiver);
            }
        }
    }

    public AudioDeviceInfo[] getDevice() {
        return this.mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    }

    /**
     * Returns the state of the last (sticky) ACTION_HEADSET_PLUG broadcast, or null if none was sent.
     */
    public WiredHeadsetPlugState getWiredHeadsetPlugState() {
        // A null receiver only reads the sticky intent, so nothing stays registered.
        Intent intent = this.mContext.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        return intent != null ? toWiredHeadsetPlugState(intent) : null;
    }

    public void setSpeakerphoneOn(boolean on) {
        this.mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return this.mAudioManager.isSpeakerphoneOn();
    }

    public void startBluetoothSco() {
        // Set before the OS call, so isBluetoothScoStarted is already true when the resulting SCO
        // broadcasts arrive.
        this.mBluetoothScoStarted = true;
        this.mAudioManager.startBluetoothSco();
    }

    public void stopBluetoothSco() {
        this.mBluetoothScoStarted = false;
        this.mAudioManager.stopBluetoothSco();
    }

    public void setBluetoothScoOn(boolean on) {
        this.mAudioManager.setBluetoothScoOn(on);
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return this.mAudioManager.isBluetoothScoAvailableOffCall();
    }

    /**
     * True between startBluetoothSco and stopBluetoothSco of this helper.
     */
    public boolean isBluetoothScoStarted() {
        return this.mBluetoothScoStarted;
    }

    /**
     * Reads the last (sticky) ACTION_SCO_AUDIO_STATE_UPDATED broadcast.
     */
    public boolean isBluetoothScoConnectedOrConnecting() {
        Intent intent = this.mContext.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        if (intent == null) {
            return false;
        }
        // A missing extra counts as disconnected and gives false.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        return state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_CONNECTING;
    }

    /**
     * The extras are those of Intent.ACTION_HEADSET_PLUG: "state" (1 plugged), "microphone" (1 has
     * one) and "name".
     */
    private WiredHeadsetPlugState toWiredHeadsetPlugState(Intent intent) {
        // A missing extra counts as unplugged or as having no microphone.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
        // The ids come from the OS device list at conversion time, not from the intent, and are 0
        // when no such device is listed.
        AudioDeviceInfo input = findDevice(this.mAudioManager, AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        AudioDeviceInfo output = findDevice(this.mAudioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        return new WiredHeadsetPlugState(plugged, hasMicrophone, intent.getStringExtra("name"), input != null ? input.getId() : 0, output != null ? output.getId() : 0);
    }

    /**
     * Returns the first device of the OS's list (flags: inputs and/or outputs) with one of the
     * types, or null.
     */
    static AudioDeviceInfo findDevice(AudioManager audioManager, int flags, int... types) {
        // The first match in the OS's order wins, and further devices of the same type are
        // ignored. An empty types list gives null.
        for (AudioDeviceInfo device : audioManager.getDevices(flags)) {
            for (int type : types) {
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        return null;
    }
}
