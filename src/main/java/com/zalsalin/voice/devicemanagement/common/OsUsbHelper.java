/*
 * Finds an attached USB device with an audio interface and reports it to observers whenever any
 * USB device is attached or detached. Each observe call registers one receiver under the caller's
 * token, and stopObserve unregisters every receiver of that token. On each broadcast the receiver
 * scans the device list again instead of reading the intent. The resulting OsUsbDevice, or null,
 * is passed to the executor.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The OS side of USB audio: the attached USB device with an audio interface, and its attach and
 * detach broadcasts. Observers are registered under a token and run on the given executor.
 */
public class OsUsbHelper {
    /**
     * Both OS types that a USB audio endpoint may show up as; findDevice returns the first device
     * matching either one.
     */
    private static final int[] USB_AUDIO_TYPES = {AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET};
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final UsbManager mUsbManager;
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<>();

    public OsUsbHelper(Context context) {
        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * On each USB attach or detach the observer gets the USB audio device then attached, or null.
     */
    public void observeUsbDeviceState(Object token, Observer<OsUsbDevice> observer, Executor executor) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OsUsbDevice device = getUsbDevice();
                // The device is read on the broadcast thread, so the observer gets the state at
                // that broadcast even when the executor runs later.
                executor.execute(() -> observer.onEvent(device));
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // One receiver handles both actions, since either one may change which audio device is
        // attached.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        synchronized (this.mReceivers) {
            this.mReceivers.computeIfAbsent(token, key -> new ArrayList<>()).add(receiver);
        }
        this.mContext.registerReceiver(receiver, filter);
    }

    public void stopObserve(Object token) {
        List<BroadcastReceiver> receivers;
        synchronized (this.mReceivers) {
            receivers = this.mReceivers.remove(token);
        }
        // Null when the token is unknown or already stopped, so calling this a second time does
        // nothing.
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                this.mContext.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Returns the first attached USB device with an audio interface, or null.
     */
    public OsUsbDevice getUsbDevice() {
        if (this.mUsbManager == null) {
            return null;
        }
        // getDeviceList has no fixed order, so when two audio devices are attached, which one is
        // returned may vary.
        for (UsbDevice device : this.mUsbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                    // One audio-class interface is enough; the device is returned at its first
                    // such interface.
                    return toOsUsbDevice(device);
                }
            }
        }
        return null;
    }

    private OsUsbDevice toOsUsbDevice(UsbDevice device) {
        // Input and output ids are looked up by type among all OS devices, and are 0 when none is
        // found.
        AudioDeviceInfo input = OsAudioManagerHelper.findDevice(this.mAudioManager, AudioManager.GET_DEVICES_INPUTS, USB_AUDIO_TYPES);
        AudioDeviceInfo output = OsAudioManagerHelper.findDevice(this.mAudioManager, AudioManager.GET_DEVICES_OUTPUTS, USB_AUDIO_TYPES);
        String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        return new OsUsbDevice(name, input != null ? input.getId() : 0, output != null ? output.getId() : 0, device.getVendorId(), device.getProductId());
    }
}
