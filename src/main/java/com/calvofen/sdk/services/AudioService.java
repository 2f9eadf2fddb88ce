package com.calvofen.sdk.services;

import android.content.Context;

import com.calvofen.CalvofenSDK;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.AudioType;
import com.calvofen.sdk.utils.AudioUtils;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Facade over a SoundManager shared across instances. It tracks a device the user chose by hand so
 * that automatic routing does not override that choice while the device stays connected.
 */
public class AudioService extends AbstractCalvofenService {

    private final static String TAG = AudioService.class.getSimpleName();

    @Deprecated
    private Boolean speakerMode = null;
    /**
     * Static, so one SoundManager outlives AudioService instances; it can be created early through
     * preInitSounds.
     */
    static SoundManager sSoundManager;
    /**
     * The device update callback of the latest instance, the only one the shared SoundManager keeps.
     */
    private static SoundManager.Call<List<MediaDevice>> sUpdateDevices;

    /**
     * Set by connect and cleared on conference end, conference destruction, disable, a matching
     * disconnect, or when the device reports disconnecting or disconnected.
     */
    private MediaDevice manuallySelectedDevice;

    public AudioService(SdkEnvironmentHolder holder) {
        super(holder);
        // This must run before the next line, because registerUpdateDevices dereferences
        // sSoundManager. If preInitSounds already ran, the earlier manager and its context are
        // kept.
        preInitSounds(holder.calvofenSdk.getApplicationContext());
        // Every device list update goes through this instance's tryConnectFirst, which respects
        // a manual selection; an earlier instance's callback is dropped.
        sSoundManager.unregisterUpdateDevices(sUpdateDevices);
        sSoundManager.registerUpdateDevices(sUpdateDevices = mediaDevices -> tryConnectFirst(mediaDevices));
        registerEventBus();
    }

    public static SoundManager getSoundManager() {
        return sSoundManager;
    }

    /**
     * Simple method to call inside an application class to setup the Sound Manager
     * Directly on app creation.
     * Allow direct sound on application start (in case) and allow initialisation of the real
     * sound manager.
     *
     * @param applicationContext the context to build the sound manager with
     * @return true if the sound manager can be initialised, false if already done
     */
    static public boolean preInitSounds(Context applicationContext) {
        if (null == sSoundManager) {
            sSoundManager = new SoundManager(applicationContext);
            return true;
        }

        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        // Echo cancellation and noise suppression are switched on at every join, overriding any
        // earlier call that disabled them.
        if (ConferenceStatus.JOINING.equals(event.state)) {
            enableAec(true);
            enableNoiseSuppressor(true);
        }
    }

    /**
     * A conference ending and a conference being destroyed are handled the same way, by dropping
     * the manual choice so the next conference starts with automatic routing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEnded ended) {
        manuallySelectedDevice = null;
        sSoundManager.onConferenceDestroyedPush();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceDestroyedPush push) {
        manuallySelectedDevice = null;
        sSoundManager.onConferenceDestroyedPush();
    }

    /**
     * Return the available routes
     *
     * @return available routes
     */
    @Deprecated
    public List<AudioRoute> getAvailableRoutes() {
        return sSoundManager.getAvailableRoutes();
    }

    /**
     * Return currentRoute
     *
     * @return current route
     */
    @Deprecated
    public AudioRoute currentRoute() {
        return sSoundManager.currentRoute();
    }

    public boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> audioRouteSoundManagerCall) {
        return sSoundManager.registerUpdateDevices(audioRouteSoundManagerCall);
    }

    public void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> audioRouteSoundManagerCall) {
        sSoundManager.unregisterUpdateDevices(audioRouteSoundManagerCall);
    }

    @Deprecated
    public boolean isNotFiltered(MediaDevice mediaDevice) {
        return sSoundManager.isNotFiltered(mediaDevice);
    }

    public Promise<List<MediaDevice>> enumerateDevices() {
        return sSoundManager.enumerateDevices();
    }

    /**
     * The selection is recorded before connecting, so it stays set even if the connection returns
     * false.
     */
    public Promise<Boolean> connect(MediaDevice device) {
        return new Promise<>(solver -> {
            this.manuallySelectedDevice = device;
            solver.resolve(sSoundManager.connect(device));
        });
    }

    public Promise<Boolean> disconnect(MediaDevice device) {
        return new Promise<>(solver -> {
            // An absent selection maps to "", so with no manual device this clears nothing unless
            // device.id() is also "". A null device throws inside the promise.
            if (Opt.of(manuallySelectedDevice).then(MediaDevice::id).or("").equals(device.id())) {
                manuallySelectedDevice = null;
            }
            solver.resolve(sSoundManager.disconnect(device));
        });
    }


    /**
     * Sets the current Audio Route
     *
     * @param route the audio route to set
     * @return false if the route was not found in the current Routes, TRUE otherwise
     */
    @Deprecated
    public boolean setAudioRoute(AudioRoute route) {
        // The sensors are updated with the route after the change, whether or not setting the
        // route succeeded.
        boolean ret = sSoundManager.setAudioRoute(route);
        CalvofenSDK.sensors().updateSensors(currentRoute());
        return ret;
    }

    /**
     * force to check if the current route still has priority to be the priority
     * When a disconnexion of a device occure, that can have use the audio manager to choose another route
     */
    public AudioService checkOutputRoute() {
        sSoundManager.checkOutputRoute();
        return this;
    }

    /**
     * True if the SpeakerMode are activated (could be speaker casque or bluetooth)
     * False for the default call sound (call who depend of sdk initialization)
     *
     * @param activate if it such force speaker sound
     */
    @Deprecated
    public void setSpeakerMode(boolean activate) {
        speakerMode = activate;
        sSoundManager.setSpeakerMode(activate);
        CalvofenSDK.sensors().updateSensors(currentRoute());
    }

    /**
     * Returns true if a bluetooth headset is connected
     *
     * @return true if a bluetooth headset is connected, false otherwise
     */
    @Deprecated
    public boolean isBluetoothHeadsetConnected() {
        return sSoundManager.isBluetoothHeadsetConnected();
    }

    /**
     * Returns true if a wired headset is connected
     *
     * @return true if a wired headset is connected, false otherwise
     */
    @Deprecated
    public boolean isWiredHeadsetOn() {
        return sSoundManager.isWiredHeadsetOn();
    }

    /**
     * Returns true if an internal mobile speaker is currently used for output
     *
     * @return true if an internal mobile speaker is currently used for output
     */
    @Deprecated
    public boolean isSpeakerOn() {
        return sSoundManager.isSpeakerOn();
    }

    /**
     * Method allowing you to reset audioManager setting for Normal Sound, leaving "call mode"
     *
     * @return The AudioService for chaining reasons
     */
    @Deprecated
    public AudioService resetDefaultSoundType() {
        sSoundManager.resetDefaultSoundType();
        return this;
    }

    public AudioService abandonAudioFocusRequest() {
        sSoundManager.abandonAudioFocusRequest();
        return this;
    }

    public AudioService requestAudioFocus() {
        sSoundManager.requestAudioFocus();
        return this;
    }

    // ------------ RTC Original SoundManager forwarding methods

    /**
     * Add sound to the current internal sound manager
     *
     * @param audioType type of sound
     * @param id        the resource id
     * @return false if sound already set, true otherwise
     */
    public boolean setSound(AudioType audioType, String id) {
        return sSoundManager.setSound(audioType, id);
    }

    /**
     * Add sound to the current internal sound manager
     *
     * @param audioType type of sound
     * @param id        the resource id
     * @return false if sound already set, true otherwise
     */
    public boolean setSound(AudioType audioType, String id, int loopLimit) {
        return sSoundManager.setSound(audioType, id, loopLimit);
    }

    /**
     * play a sound using the record of the current type,
     * {@link #setSound(AudioType, String, int)}
     *
     * @param audioType the type of sound to play
     * @return The AudioService for chaining reasons
     */
    public AudioService playSoundType(AudioType audioType) {
        sSoundManager.playSoundType(audioType);
        return this;
    }

    /**
     * play a sound using the record of current type
     *
     * @param audioType the sound type
     * @param overrider an overrider if the previous one didn't stop (like ringtone)
     * @return The AudioService for chaining reasons
     */
    public AudioService playSoundType(AudioType audioType, int overrider) {
        sSoundManager.playSoundType(audioType, overrider);
        return this;
    }

    /**
     * stop a sound using the record of the current type
     * {@link #setSound(AudioType, String, int)}
     *
     * @param audioType the type of sound to stop
     * @return The AudioService for chaining reasons
     */
    public AudioService stopSoundType(AudioType audioType) {
        sSoundManager.stopSoundType(audioType);
        return this;
    }

    /**
     * stop a sound using the record of current type
     *
     * @param audioType the sound type
     * @param overrider an overrider if the previous one didn't stop (like ringtone)
     * @return The AudioService for chaining reasons
     */
    public AudioService stopSoundType(AudioType audioType, int overrider) {
        sSoundManager.stopSoundType(audioType, overrider);
        return this;
    }

    /**
     * stop the sounds of the sound manager
     *
     * @return The AudioService for chaining reasons
     */
    public AudioService stop() {
        sSoundManager.stop();
        return this;
    }

    /**
     * Enable the headset management, note that this following auto connect procedure
     * Only work for Headset state, anyway, on initialisation of sdk,
     * this service will connect ASAP he's needed.
     *
     * @return this for chaining methods
     */
    public AudioService enable() {
        sSoundManager.enable();
        return this;
    }

    /**
     * Method to call when starting Media sound manager,
     * Press volume touch will auto raise "Media soundVolume",
     * this does not affect the "call volume"
     *
     * @return The AudioService for chaining reasons
     */
    @Deprecated
    public AudioService enableMedia() {
        sSoundManager.enableMedia();
        return this;
    }

    /**
     * Call to unset the media route
     *
     * @return this for chaining methods
     */
    @Deprecated
    public AudioService unsetMediaRoute() {
        sSoundManager.unsetMediaRoute();
        return this;
    }

    /**
     * Call to set the media route to the current Audio route
     *
     * @return this for chaining methods
     */
    @Deprecated
    public AudioService setMediaRoute() {
        sSoundManager.setMediaRoute();
        return this;
    }

    /**
     * Disable the headset management (force restore if enable was called before)
     * Will force Internal and Bluetooth sound receivers to disconnect ASAP.
     *
     * @return this for chaining methods
     */
    public AudioService disable() {
        // The manual selection is cleared first so that a later enable starts with automatic
        // device choice.
        manuallySelectedDevice = null;
        sSoundManager.disable();
        stop();
        return this;
    }

    /**
     * Enable/disable WebRTC AEC (which is enabled by default for white-listed devices). If the
     * device is not white-listed it can still be enabled.
     *
     * @param enable enable aec
     * @return always true
     */
    @Deprecated
    public boolean enableAec(boolean enable) {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(enable);
        return true;
    }

    /**
     * Enable/disable WebRTC noise suppression (which is enabled by default for white-listed devices).
     * If the device is not white-listed it can still be enabled.
     *
     * @param enable enable noise suppression
     * @return always true
     */
    @Deprecated
    public boolean enableNoiseSuppressor(boolean enable) {
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(enable);
        return true;
    }

    @Deprecated
    public void checkDevicesToConnectOnConference(boolean defaultSpeaker) {
        speakerMode = defaultSpeaker;
        AudioUtils.checkDevicesToConnectOnConference(CalvofenSDK.conference(), CalvofenSDK.sensors(), this, sSoundManager, defaultSpeaker);
    }

    public Promise<MediaDevice> currentMediaDevice() {
        return sSoundManager.current();
    }

    //region PRIVATE MEMBERS

    private void tryConnectFirst(List<MediaDevice> mediaDevices) {
        //drop the manual selection once that device is disconnected or disconnecting
        if (hasManuallySelectedDevice()) {
            boolean invalid = ConnectionState.DISCONNECTED.equals(manuallySelectedDevice.platformConnectionState());
            invalid |= ConnectionState.DISCONNECTING.equals(manuallySelectedDevice.platformConnectionState());
            invalid |= ConnectionState.DISCONNECTED.equals(manuallySelectedDevice.connectionState());
            invalid |= ConnectionState.DISCONNECTING.equals(manuallySelectedDevice.connectionState());

            if (invalid) manuallySelectedDevice = null;
        }

        // Automatic connection to the first device runs only when no manual selection survives, so
        // a user's choice is never replaced while it is still connected.
        if (!hasManuallySelectedDevice())
            AudioUtils.tryConnectFirst(CalvofenSDK.conference(), CalvofenSDK.sensors(), this, sSoundManager, mediaDevices, null);
    }

    private boolean hasManuallySelectedDevice() {
        return null != manuallySelectedDevice;
    }

    //endregion
}
