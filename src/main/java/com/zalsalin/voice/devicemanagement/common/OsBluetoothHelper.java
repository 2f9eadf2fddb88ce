/*
 * Wraps the Android Bluetooth services so callers can follow headsets without handling broadcasts
 * themselves. Each observe method registers a broadcast receiver or a headset profile proxy
 * request and records an undo action under the caller's token, and stopObserve runs every undo
 * action of that token. Broadcasts are decoded on the thread that delivers them, through the three
 * state mappers at the end. Only the finished event object goes to the executor, which then calls
 * the observer.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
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
import java.util.function.BiConsumer;

/**
 * The OS side of Bluetooth headsets: the headset profile proxy and the adapter, headset connection
 * and SCO audio broadcasts. Observers are registered under a token and run on the given executor.
 */
public class OsBluetoothHelper {
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Null when the system has no Bluetooth service or adapter; only the headset proxy observation
     * checks it, while the broadcast observations do not use it.
     */
    private final BluetoothAdapter mAdapter;
    /**
     * Maps each token to the undo actions of its registrations, in registration order, and is
     * guarded by its own monitor.
     */
    private final Map<Object, List<Runnable>> mRegistrations = new HashMap<>();

    public OsBluetoothHelper(Context context) {
        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * The observer gets the headset profile proxy when it connects and null when it is lost. Without
     * a Bluetooth adapter nothing is observed.
     */
    public void observeBluetoothHeadsetProxy(Object token, Observer<BluetoothHeadset> observer, Executor executor) {
        if (this.mAdapter == null) {
            return;
        }
        // One-element holder, so the listener that sets the proxy and the undo action that reads
        // it share the current value; a captured local variable could not be reassigned.
        BluetoothProfile[] proxy = new BluetoothProfile[1];
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile connectedProxy) {
                proxy[0] = connectedProxy;
                // The cast holds because only the HEADSET profile is requested below.
                executor.execute(() -> observer.onEvent((BluetoothHeadset) connectedProxy));
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Cleared so that a later stopObserve does not close a proxy the service has
                // already dropped.
                proxy[0] = null;
                executor.execute(() -> observer.onEvent(null));
            }
        };
        // Recorded before the proxy is requested, so stopObserve still finds it if the service
        // never connects; proxy[0] is then null and nothing is closed.
        addRegistration(token, () -> {
            if (proxy[0] != null) {
                this.mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy[0]);
            }
        });
        this.mAdapter.getProfileProxy(this.mContext, listener, BluetoothProfile.HEADSET);
    }

    public void observeBluetoothAdapterState(Object token, Observer<BluetoothAdapterState> observer, Executor executor) {
        observeBroadcast(token, BluetoothAdapter.ACTION_STATE_CHANGED, (receiver, intent) -> {
            // An intent without the extra gives BluetoothAdapter.ERROR, which toAdapterState maps
            // to null, so the observer is not called.
            BluetoothAdapterState.State state = toAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            if (state != null) {
                executor.execute(() -> observer.onEvent(new BluetoothAdapterState(state)));
            }
        });
    }

    /**
     * The state carries the headset of the broadcast and the Bluetooth SCO audio devices the OS
     * lists at that time.
     */
    public void observeBluetoothHeadsetConnectionState(Object token, Observer<BluetoothHeadsetConnectionState> observer, Executor executor) {
        observeBroadcast(token, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, (receiver, intent) -> {
            // The default -1 lies outside STATE_DISCONNECTED..STATE_DISCONNECTING, so a broadcast
            // with no state is dropped.
            BluetoothHeadsetConnectionState.State state = toConnectionState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));
            if (state != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The sink and source are the first Bluetooth SCO output and input that the OS
                // lists when the broadcast arrives, or null when it lists none. They are found by
                // type and not matched to the broadcast's device.
                AudioDeviceInfo sink = OsAudioManagerHelper.findDevice(this.mAudioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                AudioDeviceInfo source = OsAudioManagerHelper.findDevice(this.mAudioManager, AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                BluetoothHeadsetConnectionState connectionState = new BluetoothHeadsetConnectionState(state, device, sink, source);
                executor.execute(() -> observer.onEvent(connectionState));
            }
        });
    }

    public void observeBluetoothScoAudioState(Object token, Observer<BluetoothScoAudioState> observer, Executor executor) {
        observeBroadcast(token, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, (receiver, intent) -> {
            // toScoState never returns null, so every SCO broadcast reaches the observer.
            BluetoothScoAudioState.State state = toScoState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
            BluetoothScoAudioState scoState = new BluetoothScoAudioState(state, receiver.isInitialStickyBroadcast());
            executor.execute(() -> observer.onEvent(scoState));
        });
    }

    /**
     * Unregisters the receivers of the token and closes its headset proxy.
     */
    public void stopObserve(Object token) {
        List<Runnable> registrations;
        // The list is removed under the lock and run outside it; an unknown or already stopped
        // token finds null and does nothing.
        synchronized (this.mRegistrations) {
            registrations = this.mRegistrations.remove(token);
        }
        if (registrations != null) {
            for (Runnable unregister : registrations) {
                unregister.run();
            }
        }
    }

    private void observeBroadcast(Object token, String action, BiConsumer<BroadcastReceiver, Intent> handler) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the receiver itself so the handler can read its flags, such as
                // isInitialStickyBroadcast.
                handler.accept(this, intent);
            }
        };
        addRegistration(token, () -> this.mContext.unregisterReceiver(receiver));
        this.mContext.registerReceiver(receiver, new IntentFilter(action));
    }

    private void addRegistration(Object token, Runnable unregister) {
        synchronized (this.mRegistrations) {
            this.mRegistrations.computeIfAbsent(token, key -> new ArrayList<>()).add(unregister);
        }
    }

    /**
     * The State enums list their values in the order of the Android constants.
     */
    private static BluetoothAdapterState.State toAdapterState(int state) {
        // Adapter states are consecutive from STATE_OFF (10), so STATE_ON (12) gives index 2, the
        // third enum value; anything outside 0..3 gives null.
        int index = state - BluetoothAdapter.STATE_OFF;
        return index >= 0 && index <= 3 ? BluetoothAdapterState.State.values()[index] : null;
    }

    private static BluetoothHeadsetConnectionState.State toConnectionState(int state) {
        // Profile states run from 0 to 3, so the int itself is the enum index; STATE_CONNECTED (2)
        // picks the third value.
        return state >= BluetoothProfile.STATE_DISCONNECTED && state <= BluetoothProfile.STATE_DISCONNECTING ? BluetoothHeadsetConnectionState.State.values()[state] : null;
    }

    private static BluetoothScoAudioState.State toScoState(int state) {
        // SCO_AUDIO_STATE_ERROR is -1, so index = state + 1: SCO_AUDIO_STATE_CONNECTED (1) gives
        // 2, which is CONNECTED. Values out of range fall back to ERROR, not null.
        int index = state - AudioManager.SCO_AUDIO_STATE_ERROR;
        return index >= 0 && index <= 3 ? BluetoothScoAudioState.State.values()[index] : BluetoothScoAudioState.State.ERROR;
    }
}
