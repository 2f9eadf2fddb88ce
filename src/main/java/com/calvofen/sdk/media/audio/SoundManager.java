package com.calvofen.sdk.media.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calvofen.audio.utils.Log;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.utils.AudioType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio devices, routes and sounds, over Android's AudioManager and a SoundPool.
 * <p>
 * The devices are the normal media output (outside call mode, the rest state), the internal
 * speaker (earpiece), the external speaker (loudspeaker), the wired headset while it is plugged
 * and the Bluetooth headset while its headset profile is connected. One device is current at a
 * time; disconnecting it, or losing it, returns to the normal media output. Bluetooth is connected
 * over SCO, once the platform reports the SCO link; this needs the headset management, which
 * {@link #enable()} starts: it follows the plug, Bluetooth and SCO broadcasts and hands each new
 * device list to the registered callbacks, on the main thread.
 * <p>
 * Sounds are raw resources of the application, named by their resource name; each sound type
 * plays its sound, repeated up to its loop limit.
 */
public class SoundManager {

    /**
     * Receives a value, such as each new device list.
     */
    public interface Call<T> {
        void apply(T value);
    }

    private static final String TAG = SoundManager.class.getSimpleName();

    /**
     * How long a Bluetooth connection waits for the SCO link before it is given up.
     */
    private static final long BLUETOOTH_SCO_TIMEOUT_MS = 5000;

    private static final AudioAttributes CALL_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private final Context context;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the main thread can iterate while callbacks register or unregister from
     * other threads.
     */
    private final List<Call<List<MediaDevice>>> updateCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Each Device constructor adds itself here, so this list must be declared before the device
     * fields. Its order is theirs, which puts the normal media output first.
     */
    private final List<Device> devices = new ArrayList<>();
    private final Device normalMedia = new Device("normal_media", DeviceType.NORMAL_MEDIA, AudioRoute.ROUTE_MEDIA);
    private final Device internalSpeaker = new Device("internal_speaker", DeviceType.INTERNAL_SPEAKER, AudioRoute.ROUTE_PHONE);
    private final Device externalSpeaker = new Device("external_speaker", DeviceType.EXTERNAL_SPEAKER, AudioRoute.ROUTE_SPEAKER);
    private final Device wiredHeadset = new Device("wired_headset", DeviceType.WIRED_HEADSET, AudioRoute.ROUTE_HEADSET);
    private final Device bluetooth = new Device("bluetooth", DeviceType.BLUETOOTH, AudioRoute.ROUTE_BLUETOOTH);
    /**
     * Guarded by this object's lock. It starts on the normal media output, which the constructor
     * marks connected.
     */
    private Device current = normalMedia;
    /**
     * The connect call waiting for the SCO link. It is only set while Bluetooth is current, and is
     * resolved and cleared on the link, on the timeout or on leaving Bluetooth.
     */
    private Solver<Boolean> pendingBluetooth;
    private boolean enabled;

    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> Log.d(TAG, "audio focus " + focusChange);
    /**
     * Typed Object, so no field names AudioFocusRequest, a class that exists only from API 26.
     */
    private Object focusRequest;

    private final SoundPool soundPool;
    private final Map<AudioType, Sound> sounds = new EnumMap<>(AudioType.class);
    /**
     * Stream ids of the sounds played, by type and overrider.
     */
    private final Map<String, Integer> playing = new HashMap<>();
    /**
     * Sounds asked to play before their sound was loaded, by type and overrider.
     */
    private final Map<String, Sound> waiting = new HashMap<>();

    private final Runnable bluetoothTimeout = () -> {
        // Inside a lambda, this is the SoundManager, so this takes the same lock as the
        // synchronized methods.
        synchronized (this) {
            // Checked again under the lock, since the link may have come, or Bluetooth been left,
            // after the post.
            if (bluetooth == current && ConnectionState.CONNECTING == bluetooth.state) {
                Log.d(TAG, "no SCO link in time, leaving Bluetooth");
                connectNow(normalMedia, null);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // A missing extra counts as an error, which leaves Bluetooth.
                onScoState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
            } else if (!checkOutputRoute()) {
                notifyDevices();
            }
        }
    };

    public SoundManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        normalMedia.state = ConnectionState.CONNECTED;
        // At most four sounds at once; beyond that the pool stops a lower-priority stream.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Status 0 means loaded. Any other status still marks the sound done, as failed.
        soundPool.setOnLoadCompleteListener((pool, soundId, status) -> onSoundLoaded(soundId, 0 == status));
    }

    //region devices

    /**
     * @return false if the callback was already registered
     */
    public boolean registerUpdateDevices(Call<List<MediaDevice>> callback) {
        // The check keeps one callback from being called twice per change.
        return !updateCallbacks.contains(callback) && updateCallbacks.add(callback);
    }

    public void unregisterUpdateDevices(Call<List<MediaDevice>> callback) {
        updateCallbacks.remove(callback);
    }

    /**
     * The devices the platform offers now, the normal media output first.
     */
    public Promise<List<MediaDevice>> enumerateDevices() {
        // This includes filtered devices; getAvailableRoutes applies the filter.
        return new Promise<>(solver -> solver.resolve(presentDevices()));
    }

    /**
     * The device currently routed to (or being connected).
     */
    public Promise<MediaDevice> current() {
        return new Promise<>(solver -> {
            synchronized (this) {
                solver.resolve(current);
            }
        });
    }

    /**
     * Routes the audio to the device. Resolves false if the platform does not offer it, or if it
     * is Bluetooth while the headset management is off or the SCO link does not come.
     */
    public Promise<Boolean> connect(MediaDevice device) {
        // find returns null for an unknown id, which connectNow resolves false.
        return new Promise<>(solver -> connectNow(find(device), solver));
    }

    /**
     * Leaves the device for the normal media output. Resolves false if it was not the current
     * device, or is the normal media output itself.
     */
    public Promise<Boolean> disconnect(MediaDevice device) {
        return new Promise<>(solver -> {
            synchronized (this) {
                Device known = find(device);
                // The normal media output cannot be left for itself.
                boolean leave = known == current && normalMedia != known;
                if (leave) connectNow(normalMedia, null);
                solver.resolve(leave);
            }
        });
    }

    /**
     * A device is filtered when it is not one of this manager's, when it is the earpiece while a
     * wired headset is plugged (the platform then sends call audio to the headset), or when it is
     * Bluetooth while the headset management is off.
     */
    public boolean isNotFiltered(MediaDevice device) {
        return devices.contains(device)
                && !(internalSpeaker == device && isWiredHeadsetOn())
                && !(bluetooth == device && !enabled);
    }

    /**
     * Falls back to the normal media output if the platform no longer offers the current device.
     *
     * @return true if the current device was lost
     */
    public synchronized boolean checkOutputRoute() {
        // This compares what the platform offers now, not the stored state, so a Bluetooth device
        // still waiting for SCO counts as present.
        if (ConnectionState.CONNECTED == current.platformConnectionState()) return false;
        Log.d(TAG, "lost " + current);
        connectNow(normalMedia, null);
        return true;
    }

    /**
     * Starts the headset management: plug, Bluetooth and SCO changes are followed and the
     * callbacks get the device list at once and on each change.
     *
     * @return false if it was already started
     */
    public synchronized boolean enable() {
        if (enabled) return false;
        enabled = true;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // From Android 13 registration takes an export flag; these broadcasts come from the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The callbacks get the first list at once, before any broadcast.
        notifyDevices();
        return true;
    }

    /**
     * Stops the headset management and returns to the normal media output (normal mode, no
     * loudspeaker, no SCO).
     *
     * @return false if it was not started
     */
    public synchronized boolean disable() {
        if (!enabled) return false;
        enabled = false;
        context.unregisterReceiver(receiver);
        // Any Bluetooth, loudspeaker or call mode routing is left here.
        connectNow(normalMedia, null);
        return true;
    }

    //endregion

    //region routes

    public List<AudioRoute> getAvailableRoutes() {
        List<AudioRoute> routes = new ArrayList<>();
        for (MediaDevice device : presentDevices()) {
            // The cast holds because presentDevices lists only this manager's devices.
            if (isNotFiltered(device)) routes.add(((Device) device).route);
        }
        return routes;
    }

    public synchronized AudioRoute currentRoute() {
        return current.route;
    }

    /**
     * @return false if the route is not available
     */
    public boolean setAudioRoute(AudioRoute route) {
        for (Device device : devices) {
            if (device.route == route) {
                // Each route belongs to exactly one device, so the first match decides.
                return isNotFiltered(device) && connectNow(device, null);
            }
        }
        return false;
    }

    /**
     * On: the Bluetooth headset, else the wired headset, else the loudspeaker. Off: the earpiece.
     */
    public void setSpeakerMode(boolean activate) {
        Device target = internalSpeaker;
        if (activate) {
            // Bluetooth is chosen only when management is on and the headset profile is connected.
            target = isNotFiltered(bluetooth) && isBluetoothHeadsetConnected() ? bluetooth
                    : isWiredHeadsetOn() ? wiredHeadset : externalSpeaker;
        }
        connectNow(target, null);
    }

    public boolean isBluetoothHeadsetConnected() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == manager ? null : manager.getAdapter();
        try {
            return null != adapter
                    && BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            // BLUETOOTH_CONNECT not granted: no headset can be used
            return false;
        }
    }

    public boolean isWiredHeadsetOn() {
        return audioManager.isWiredHeadsetOn();
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Leaves call mode, keeping the current device.
     */
    public void resetDefaultSoundType() {
        // Only the mode changes; current and its loudspeaker and SCO flags stay.
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Routes to the normal media output, so the volume keys drive the media volume.
     */
    public void enableMedia() {
        connectNow(normalMedia, null);
    }

    /**
     * Turns the loudspeaker and SCO routing off, keeping the current device.
     */
    public synchronized void unsetMediaRoute() {
        // With the normal media output as target, both the loudspeaker and SCO flags are cleared,
        // while current is untouched.
        applyRoute(normalMedia);
    }

    /**
     * Applies the current device's loudspeaker and SCO routing again.
     */
    public synchronized void setMediaRoute() {
        applyRoute(current);
    }

    //endregion

    //region audio focus

    /**
     * Requests transient audio focus for a voice call.
     *
     * @return true if it was granted
     */
    public boolean requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(CALL_ATTRIBUTES)
                    .build();
            // Kept so that abandoning gives back this same request; a second request replaces it.
            focusRequest = request;
            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * @return true if the focus was given back
     */
    public boolean abandonAudioFocusRequest() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing was requested on this path, so nothing is given back.
            if (null == focusRequest) return false;
            result = audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            focusRequest = null;
        } else {
            result = audioManager.abandonAudioFocus(focusListener);
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    //endregion

    //region sounds

    public boolean setSound(AudioType audioType, String id) {
        return setSound(audioType, id, 0);
    }

    /**
     * Gives the type the raw resource of that name.
     *
     * @param loopLimit how many times the sound is repeated after the first play (-1: until
     *                  stopped)
     * @return false if the type already has that sound and limit, or if no raw resource has the name
     */
    public synchronized boolean setSound(AudioType audioType, String id, int loopLimit) {
        Sound old = sounds.get(audioType);
        // The same name and limit keep the loaded sound instead of loading it again.
        if (null != old && old.name.equals(id) && old.loopLimit == loopLimit) return false;
        int resource = context.getResources().getIdentifier(id, "raw", context.getPackageName());
        // 0 means no raw resource has that name; the old sound then stays.
        if (0 == resource) return false;
        // The old sound is unloaded only once the new resource is known to exist.
        if (null != old) soundPool.unload(old.soundId);
        // Loading is asynchronous: loaded stays false until onSoundLoaded reports it.
        sounds.put(audioType, new Sound(id, soundPool.load(context, resource, 1), loopLimit));
        return true;
    }

    public boolean playSoundType(AudioType audioType) {
        return playSoundType(audioType, 0);
    }

    /**
     * Plays the type's sound. A sound still playing under the same type and overrider is stopped
     * first; under another overrider it keeps playing.
     *
     * @return false if the type has no sound or it could not start
     */
    public synchronized boolean playSoundType(AudioType audioType, int overrider) {
        Sound sound = sounds.get(audioType);
        if (null == sound) return false;
        String key = audioType + "/" + overrider;
        // Stopping the same key first keeps one type and overrider to a single stream.
        stopSoundType(audioType, overrider);
        // The loop count is repeats after the first play: 0 plays once, 2 plays three times, -1
        // repeats until stopped.
        int stream = soundPool.play(sound.soundId, 1, 1, 1, sound.loopLimit, 1);
        if (0 != stream) {
            playing.put(key, stream);
        } else if (!sound.loaded) {
            waiting.put(key, sound);
        }
        // A queued play counts as started; false means a loaded sound could not start.
        return 0 != stream || !sound.loaded;
    }

    public boolean stopSoundType(AudioType audioType) {
        return stopSoundType(audioType, 0);
    }

    /**
     * @return false if nothing was playing (or waiting to) under that type and overrider
     */
    public synchronized boolean stopSoundType(AudioType audioType, int overrider) {
        String key = audioType + "/" + overrider;
        Integer stream = playing.remove(key);
        if (null != stream) soundPool.stop(stream);
        // A play still waiting for its load counts as something to stop.
        return null != waiting.remove(key) || null != stream;
    }

    /**
     * Stops every sound.
     */
    public synchronized void stop() {
        for (int stream : playing.values()) soundPool.stop(stream);
        playing.clear();
        waiting.clear();
    }

    /**
     * A conference that ends or is destroyed takes its sounds (such as its ring) with it.
     */
    public void onConferenceDestroyedPush() {
        stop();
    }

    //endregion

    //region PRIVATE MEMBERS

    private synchronized List<MediaDevice> presentDevices() {
        List<MediaDevice> present = new ArrayList<>();
        for (Device device : devices) {
            if (ConnectionState.CONNECTED == device.platformConnectionState()) present.add(device);
        }
        return present;
    }

    private synchronized Device find(MediaDevice device) {
        for (Device known : devices) {
            if (known.id().equals(device.id())) return known;
        }
        return null;
    }

    /**
     * Routes to the device at once; the solver, if any, gets the outcome.
     *
     * @return false if the device cannot be routed to
     */
    private synchronized boolean connectNow(Device device, Solver<Boolean> solver) {
        // Bluetooth needs the receiver to see the SCO link, so it is refused while management is
        // off.
        if (null == device || ConnectionState.CONNECTED != device.platformConnectionState()
                || (bluetooth == device && !enabled)) {
            if (null != solver) solver.resolve(false);
            return false;
        }
        // Nothing changes. The solver gets whether the device is fully connected, false while SCO
        // is still pending.
        if (device == current) {
            if (null != solver) solver.resolve(ConnectionState.CONNECTED == device.state);
            return true;
        }
        Log.d(TAG, "connecting " + device.id() + " instead of " + current.id());
        // Release comes first: leaving Bluetooth stops SCO and resolves its waiting call false
        // before current changes.
        release(current);
        current = device;
        // Every device but the normal media output is a call route.
        audioManager.setMode(normalMedia == device ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        applyRoute(device);
        if (bluetooth == device) {
            device.state = ConnectionState.CONNECTING;
            // No earlier solver is lost here: Bluetooth was not current, so pendingBluetooth is
            // already null.
            pendingBluetooth = solver;
            audioManager.startBluetoothSco();
            // If no SCO link is reported within 5000 ms, the timeout returns to the normal media
            // output.
            handler.postDelayed(bluetoothTimeout, BLUETOOTH_SCO_TIMEOUT_MS);
        } else {
            device.state = ConnectionState.CONNECTED;
            if (null != solver) solver.resolve(true);
        }
        // This also notifies for Bluetooth still connecting; onScoState notifies again when the
        // link comes.
        notifyDevices();
        return true;
    }

    private void release(Device device) {
        if (bluetooth == device) {
            handler.removeCallbacks(bluetoothTimeout);
            audioManager.stopBluetoothSco();
            if (null != pendingBluetooth) pendingBluetooth.resolve(false);
            pendingBluetooth = null;
        }
        device.state = ConnectionState.DISCONNECTED;
    }

    private void applyRoute(Device device) {
        audioManager.setSpeakerphoneOn(externalSpeaker == device);
        audioManager.setBluetoothScoOn(bluetooth == device);
    }

    private synchronized void onScoState(int scoState) {
        // SCO updates while Bluetooth is not current are ignored.
        if (bluetooth != current) return;
        // An SCO connected state while not connecting changes nothing, and a connecting state
        // falls through untouched.
        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState && ConnectionState.CONNECTING == bluetooth.state) {
            handler.removeCallbacks(bluetoothTimeout);
            bluetooth.state = ConnectionState.CONNECTED;
            if (null != pendingBluetooth) pendingBluetooth.resolve(true);
            pendingBluetooth = null;
            notifyDevices();
        } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState || AudioManager.SCO_AUDIO_STATE_ERROR == scoState) {
            Log.d(TAG, "SCO link gone, leaving Bluetooth");
            connectNow(normalMedia, null);
        }
    }

    /**
     * Hands the device list as it is now to the callbacks, on the main thread.
     */
    private void notifyDevices() {
        // The list is taken now, under the lock; the callbacks get this snapshot even if the
        // devices change before the post runs.
        List<MediaDevice> list = presentDevices();
        handler.post(() -> {
            for (Call<List<MediaDevice>> callback : updateCallbacks) callback.apply(list);
        });
    }

    private synchronized void onSoundLoaded(int soundId, boolean success) {
        // Several keys may wait on the same sound; each one is started.
        Iterator<Map.Entry<String, Sound>> iterator = waiting.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Sound> entry = iterator.next();
            Sound sound = entry.getValue();
            if (sound.soundId != soundId) continue;
            iterator.remove();
            // After a failed load, the waiting play is dropped, not retried.
            int stream = success ? soundPool.play(soundId, 1, 1, 1, sound.loopLimit, 1) : 0;
            if (0 != stream) playing.put(entry.getKey(), stream);
        }
        // Every type sharing this sound id is marked, even after a failure, so later plays return
        // false instead of waiting.
        for (Sound sound : sounds.values()) {
            if (sound.soundId == soundId) sound.loaded = true;
        }
    }

    private class Device extends MediaDevice {
        final AudioRoute route;
        ConnectionState state = ConnectionState.DISCONNECTED;

        Device(String id, DeviceType deviceType, AudioRoute route) {
            super(id, deviceType);
            this.route = route;
            // This fixes the list order to the order of the field declarations.
            devices.add(this);
        }

        @Override
        public ConnectionState connectionState() {
            return state;
        }

        @Override
        public ConnectionState platformConnectionState() {
            // The wired and Bluetooth headsets follow the platform; the normal output and both
            // speakers are always offered.
            boolean offered = wiredHeadset == this ? isWiredHeadsetOn()
                    : bluetooth != this || isBluetoothHeadsetConnected();
            return offered ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }
    }

    private static class Sound {
        final String name;
        final int soundId;
        final int loopLimit;
        /**
         * Set once the pool reported the load done (even failed), so a play is no longer queued.
         */
        boolean loaded;

        Sound(String name, int soundId, int loopLimit) {
            this.name = name;
            this.soundId = soundId;
            this.loopLimit = loopLimit;
        }
    }

    //endregion
}
