/*
 * Chooses and connects an audio output device during a conference.
 * checkDevicesToConnectOnConference enumerates devices, picks a default listening device and hands
 * the list to tryConnectFirst. tryConnectFirst finds the connected and connecting devices, then
 * prefers Bluetooth, then a wired headset, and otherwise an external or internal speaker. When a
 * connection starts, the sensors are updated from the new route once it finishes; otherwise they
 * are updated from the current route at once. Outside a live conference it disconnects the
 * connected device instead.
 */
package com.calvofen.sdk.utils;

import android.util.Log;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SensorsService;

import java.util.ArrayList;
import java.util.List;

public class AudioUtils {
    public static String TAG = "AudioUtils";

    /**
     * Keeps devices of the given type that the sound manager does not filter out and whose
     * platform state is CONNECTED, in list order; an empty input gives an empty list.
     */
    public static List<MediaDevice> ofType(SoundManager soundManager, List<MediaDevice> devices, DeviceType type) {
        List<MediaDevice> found = new ArrayList<>();

        for (MediaDevice device : devices) {
            if (type.equals(device.deviceType())
                    && soundManager.isNotFiltered(device)
                    && ConnectionState.CONNECTED.equals(device.platformConnectionState())) {
                found.add(device);
            }
        }

        return found;
    }

    public static void tryConnectFirst(ConferenceService conferenceService, SensorsService sensorsService, AudioService audioService, SoundManager soundManager, List<MediaDevice> devices, MediaDevice defaultListeningDevice) {
        MediaDevice currentConnected = null;
        boolean hasConnecting = false;
        // After this scan, currentConnected is the last CONNECTED device in the list that is not
        // NORMAL_MEDIA, and hasConnecting tells whether any device is still CONNECTING.
        for (MediaDevice device : devices) {
            switch (device.connectionState()) {
                case CONNECTING:
                    hasConnecting = true;
                    break;
                case CONNECTED: {
                    if (DeviceType.NORMAL_MEDIA.equals(device.deviceType())) {
                        //nothing
                    } else {
                        currentConnected = device;
                    }
                }
                break;
            }
        }

        if (!conferenceService.isLive()) {
            Log.d(TAG, "update of devices without a conference... returning...");
            //disconnecting any device appart from these.
            if (null != currentConnected
                    && !ConnectionState.DISCONNECTING.equals(currentConnected.connectionState())
                    && ConnectionState.CONNECTED.equals(currentConnected.connectionState())) {
                // Only the device found by the scan is disconnected; its result is ignored and
                // errors are printed.
                soundManager.disconnect(currentConnected)
                        .then((ThenVoid<Boolean>) aBoolean -> {
                        }).error(Throwable::printStackTrace);
            }
            return;
        }

        //else, we will see
        if (null != currentConnected
                && ConnectionState.DISCONNECTED.equals(currentConnected.platformConnectionState())) {
            // A device the platform reports as DISCONNECTED no longer counts as current, so the
            // choice below treats the route as free.
            currentConnected = null;
        }
        Promise<Boolean> promise = null;

        //make sure to cancel or wait
        com.calvofen.audio.utils.Log.d(TAG, "current ? " + currentConnected + " hasConnecting ? " + hasConnecting);
        if (hasConnecting) {
            //prefer nothing at that time, we will wait for the other one to be connected
            com.calvofen.audio.utils.Log.d(TAG, "has connecting in progress");
            return;
        }

        // With no current device the route counts as the internal speaker, so Bluetooth or a wired
        // headset can still be chosen.
        DeviceType currentDeviceType = Opt.of(currentConnected).then(MediaDevice::deviceType).or(DeviceType.INTERNAL_SPEAKER);
        List<MediaDevice> bluetoothList = ofType(soundManager, devices, DeviceType.BLUETOOTH);
        List<MediaDevice> wiredHeadsetList = ofType(soundManager, devices, DeviceType.WIRED_HEADSET);
        List<MediaDevice> externalSpeakerList = ofType(soundManager, devices, DeviceType.EXTERNAL_SPEAKER);
        List<MediaDevice> internalSpeakerList = ofType(soundManager, devices, DeviceType.INTERNAL_SPEAKER);

        // These flags describe the caller's default listening device, not the current one; a null
        // default makes all three false.
        boolean wasLastBluetooth = DeviceType.BLUETOOTH.equals(Opt.of(defaultListeningDevice).then(MediaDevice::deviceType).orNull());
        boolean wasLastWired = DeviceType.WIRED_HEADSET.equals(Opt.of(defaultListeningDevice).then(MediaDevice::deviceType).orNull());
        boolean wasLastInternalSpeaker = DeviceType.INTERNAL_SPEAKER.equals(Opt.of(defaultListeningDevice).then(MediaDevice::deviceType).orNull());
        //then try to connect to a bluetooth device
        if (!DeviceType.BLUETOOTH.equals(currentDeviceType) && bluetoothList.size() > 0) {
            com.calvofen.audio.utils.Log.d(TAG, "has bluetooth to connect to " + bluetoothList);
            // Example: with no current device, one available Bluetooth headset and a default of
            // EXTERNAL_SPEAKER, wasLastBluetooth is false and the headset is connected. If the
            // default were Bluetooth, this branch still runs but connects nothing, and the wired
            // branch is skipped.
            if (!wasLastBluetooth) {
                promise = soundManager.connect(bluetoothList.get(0));
            }
        }
        //then listen to these last (loud speaker is last of all)
        else if (!DeviceType.WIRED_HEADSET.equals(currentDeviceType) && wiredHeadsetList.size() > 0) {
            // A wired headset is connected only when the default device is neither Bluetooth nor
            // wired.
            if (wasLastBluetooth || wasLastWired) {
                //nothing
            } else {
                promise = soundManager.connect(wiredHeadsetList.get(0));
            }
        }

        //no promise yet, fall back to a default device
        if (null == promise && null != defaultListeningDevice) {
            com.calvofen.audio.utils.Log.d(TAG, "connecting to a default device ? ");

            // A current device is kept. Otherwise the external speaker is tried unless the default
            // is the internal speaker, and the internal speaker is the last choice.
            if (null != currentConnected) {
                com.calvofen.audio.utils.Log.d(TAG, "have a current device");
            } else if (!wasLastInternalSpeaker && externalSpeakerList.size() > 0) {
                promise = soundManager.connect(externalSpeakerList.get(0));
            } else if (internalSpeakerList.size() > 0) {
                promise = soundManager.connect(internalSpeakerList.get(0));
            }
        }


        com.calvofen.audio.utils.Log.d(TAG, "connecting to a device ... " + promise);
        // After a connection, the sensors use the route reported when it finishes; with no
        // connection, they use the audio service's current route right away.
        if (null != promise) {
            promise.then((ThenVoid<Boolean>) aBoolean -> {
                com.calvofen.audio.utils.Log.d("AudioService", "finished connecting automatically to the device... " + soundManager.currentRoute());
                sensorsService.updateSensors(soundManager.currentRoute());
            }).error(Throwable::printStackTrace);
        } else {
            com.calvofen.audio.utils.Log.d("AudioService", "update simply the route " + soundManager.currentRoute());
            sensorsService.updateSensors(audioService.currentRoute());
        }
    }

    public static void checkDevicesToConnectOnConference(ConferenceService conferenceService, SensorsService sensorsService, AudioService audioService, SoundManager soundManager, boolean isStarting) {
        // Outside a live conference nothing happens, not even enumeration.
        if (!conferenceService.isLive()) return;

        DeviceType defaultDevice = DeviceType.INTERNAL_SPEAKER;
        // A starting conference prefers the external speaker as its default, a running one the
        // internal speaker.
        if (isStarting) defaultDevice = DeviceType.EXTERNAL_SPEAKER;

        // A final copy is needed because the lambda below can only capture effectively final
        // locals.
        final DeviceType _defaultDevice = defaultDevice;
        audioService.enumerateDevices().then(list -> {

            MediaDevice defaultListeningDevice = Map.find(list, device -> _defaultDevice.equals(device.deviceType()));
            // Falls back to the first internal speaker; if there is no such device either, no
            // connection is tried.
            if (null == defaultListeningDevice) {
                defaultListeningDevice = Map.find(list, device -> DeviceType.INTERNAL_SPEAKER.equals(device.deviceType()));
            }

            if (null == defaultListeningDevice) return;

            tryConnectFirst(conferenceService, sensorsService, audioService, soundManager, list, defaultListeningDevice);
        }).error(Throwable::printStackTrace);
    }
}
