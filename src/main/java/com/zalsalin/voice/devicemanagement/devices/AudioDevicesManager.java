/*
 * Tracks which audio devices a voice session can use (built-in earpiece and speaker, wired headset
 * or headphones, a USB device and one Bluetooth SCO headset), marks one of them as the active
 * route, and publishes the device list to observers whenever it changes. The constructor reads the
 * devices present at start and records the first list without notifying anyone. startObserving
 * subscribes to plug, USB and Bluetooth events from the OS helpers and starts a 500 ms poll that
 * compares the OS routing flags with the active flag. Every handler updates the slot fields under
 * mMutex, re-derives the active device, and notifies outside the lock only when the rebuilt list
 * differs from mLastDeviceList. setAudioRoute forces a route through the speakerphone and SCO
 * flags, and destroy resets those flags and drops all observers.
 */
package com.zalsalin.voice.devicemanagement.devices;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_USB_DEVICE;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.media.AudioFormat;
import android.os.Build;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothAdapterState;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.BluetoothScoAudioState;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each device kind has one slot field, and null means the device is absent. The published event is
 * a deep-copied list built from these slots.
 */
public final class AudioDevicesManager extends Observable<List<AudioDeviceInfo>> {
    /**
     * Fixed ids are used for devices that have no platform ids. Earpiece 1/2 and speaker 3/4 come
     * from the no-argument factories, and 8/9 go to every headset built from a BluetoothDevice.
     */
    private static final int BLUETOOTH_INPUT_DEVICE_ID = 8;
    private static final int BLUETOOTH_OUTPUT_DEVICE_ID = 9;
    /**
     * The first poll runs 500 ms after startObserving, and each later one starts 500 ms after the
     * previous one ends. The log line in startObserving repeats this figure as text.
     */
    private static final long CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS = 500;
    private static final long CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS = 500;
    private static final int EARPIECE_INPUT_DEVICE_ID = 1;
    private static final int EARPIECE_OUTPUT_DEVICE_ID = 2;
    private static final int HEADPHONES_OUTPUT_DEVICE_ID = 7;
    private static final int HEADSET_INPUT_DEVICE_ID = 5;
    private static final int HEADSET_OUTPUT_DEVICE_ID = 6;
    private static final int SPEAKERPHONE_INPUT_DEVICE_ID = 3;
    private static final int SPEAKERPHONE_OUTPUT_DEVICE_ID = 4;
    private static final String TAG = "AudioDevicesManager";
    private static final int USB_DEVICE_INPUT_DEVICE_ID = 10;
    private static final int USB_DEVICE_OUTPUT_DEVICE_ID = 11;
    private volatile BluetoothHeadset mBluetoothHeadsetProfile;
    /**
     * After the constructor this and the speaker slot are always non-null, because
     * enumerateDevices falls back to the fixed-id factories.
     */
    private volatile AudioDeviceInfo mBuiltInEarpieceDevice;
    private volatile AudioDeviceInfo mBuiltInSpeakerDevice;
    /**
     * This is assigned only by startObserving. stopObserving cancels it, so startObserving must
     * run first.
     */
    private ScheduledFuture mMonitorAudioRouteTask;
    private volatile AudioDeviceInfo mUsbDevice;
    private volatile AudioDeviceInfo mWiredHeadphonesDevice;
    private volatile AudioDeviceInfo mWiredHeadsetDevice;
    private final ScheduledExecutorService mExecutor;
    /**
     * Every helper subscription is registered under this token, so stopObserve(mToken) removes all
     * of them from that helper at once.
     */
    private final Object mToken = new Object();
    private final NLog mLog;
    private final OsAudioManagerHelper mOsAudioManagerHelper;
    private final OsBluetoothHelper mOsBluetoothHelper;
    private final OsUsbHelper mOsUsbHelper;
    /**
     * This holds the last list handed to observers, or stored by the constructor. updateDeviceList
     * compares each newly built list against it.
     */
    private volatile List<AudioDeviceInfo> mLastDeviceList = Utils.emptyList();
    /**
     * Handlers test this flag before taking mMutex to skip the work cheaply, then test it again
     * inside the lock, because destroy may have run while they waited.
     */
    private volatile boolean mDestroyed = false;
    /**
     * This lock guards the slot fields and mLastDeviceList. The synchronized methods lock on this
     * object instead, which is a separate monitor.
     */
    private final Object mMutex = new Object();
    private volatile AudioDeviceInfo mBluetoothHeadsetDevice;

    /**
     * The order matters: the slots must be filled before setCurrentDevice can mark one active, and
     * updateDeviceList then stores the first list. Its return value is dropped because no observer
     * can be registered yet. The Bluetooth slot starts out null and is filled only by later
     * events.
     */
    public AudioDevicesManager(NLog log, OsAudioManagerHelper osAudioManagerHelper, OsBluetoothHelper osBluetoothHelper, OsUsbHelper usbHelper, ScheduledExecutorService executor) {
        Objects.requireNonNull(log);
        this.mLog = log;
        Objects.requireNonNull(osAudioManagerHelper);
        this.mOsAudioManagerHelper = osAudioManagerHelper;
        Objects.requireNonNull(osBluetoothHelper);
        this.mOsBluetoothHelper = osBluetoothHelper;
        Objects.requireNonNull(usbHelper);
        this.mOsUsbHelper = usbHelper;
        Objects.requireNonNull(executor);
        this.mExecutor = executor;
        this.mLog.i(TAG, "Creating Audio Device Manager");
        enumerateDevices();
        setCurrentDevice();
        updateDeviceList();
    }

    /**
     * After destroy, new observers are ignored, so nothing can subscribe to a manager that will no
     * longer notify.
     */
    @Override
    public synchronized void addObserver(Object owner, Observer<List<AudioDeviceInfo>> observer) {
        if (this.mDestroyed) {
            return;
        }
        super.addObserver(owner, observer);
    }

    /**
     * All callbacks run on mExecutor. While the subscriptions are being registered, mMutex is
     * held, so an early callback waits until every subscription is in place.
     */
    public synchronized void startObserving() {
        synchronized (this.mMutex) {
            this.mOsAudioManagerHelper.observeWiredHeadsetPlugState(this.mToken,
                    state -> this.onWiredHeadsetPlugStateChanged(state), this.mExecutor);
            this.mOsBluetoothHelper.observeBluetoothHeadsetProxy(this.mToken,
                    proxy -> this.onBluetoothHeadsetProxyChanged(proxy), this.mExecutor);
            this.mOsBluetoothHelper.observeBluetoothAdapterState(this.mToken,
                    state -> this.onBluetoothAdapterStateChanged(state), this.mExecutor);
            this.mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(this.mToken,
                    state -> this.onBluetoothHeadsetConnectionStateChanged(state), this.mExecutor);
            this.mOsBluetoothHelper.observeBluetoothScoAudioState(this.mToken,
                    state -> this.onBluetoothScoAudioStateChanged(state), this.mExecutor);
            this.mOsUsbHelper.observeUsbDeviceState(this.mToken,
                    usbDevice -> this.onUsbDeviceChanged(usbDevice), this.mExecutor);
        }
        // With fixed delay, a slow check delays the next one instead of overlapping it.
        this.mMonitorAudioRouteTask = this.mExecutor.scheduleWithFixedDelay(Task.create("AudioDevicesManager.monitorAudioRouteChanges()",
                () -> this.monitorAudioRouteChanges()), CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS, CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        this.mLog.i(TAG, "Start monitoring system audio route. interval=500[ms]");
    }

    /**
     * cancel(true) may interrupt a poll that is running at that moment.
     */
    public synchronized void stopObserving() {
        this.mOsBluetoothHelper.stopObserve(this.mToken);
        this.mOsAudioManagerHelper.stopObserve(this.mToken);
        this.mOsUsbHelper.stopObserve(this.mToken);
        this.mMonitorAudioRouteTask.cancel(true);
        this.mLog.i(TAG, "Stop monitoring system audio route");
    }

    /**
     * The flag is set first so that handlers and polls still in flight return early. Subscriptions
     * and the poll are not cancelled here; they keep firing but do nothing. Clearing
     * mLastDeviceList makes getDevices return an empty list from then on.
     */
    public synchronized void destroy() {
        this.mDestroyed = true;
        this.mLog.i(TAG, "Destroying");
        super.removeAllObservers();
        this.mOsAudioManagerHelper.setSpeakerphoneOn(false);
        this.mOsAudioManagerHelper.stopBluetoothSco();
        this.mOsAudioManagerHelper.setBluetoothScoOn(false);
        this.mLastDeviceList = Utils.emptyList();
    }

    /**
     * This fills the earpiece and speaker slots, clears the wired and Bluetooth slots, and reads
     * the current USB and wired-plug state. It does not pick the active device. On API 23 and
     * above the platform device ids are used, so a mic with id 12 and an earpiece with id 13 give
     * an earpiece entry with inputId 12 and outputId 13.
     */
    private void enumerateDevices() {
        String usbDescription;
        String plugStateDescription;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.media.AudioDeviceInfo[] devices = this.mOsAudioManagerHelper.getDevice();
            android.media.AudioDeviceInfo inputDevice = null;
            android.media.AudioDeviceInfo earpieceDevice = null;
            android.media.AudioDeviceInfo speakerDevice = null;
            // Each earpiece or speaker found replaces the previous one, so the last of each in the
            // array is kept.
            for (android.media.AudioDeviceInfo device : devices) {
                // The first built-in microphone found wins
                switch (device.getType()) {
                    case TYPE_BUILTIN_EARPIECE:
                        earpieceDevice = device;
                        break;
                    case TYPE_BUILTIN_SPEAKER:
                        speakerDevice = device;
                        break;
                    case TYPE_BUILTIN_MIC:
                        if (inputDevice == null) {
                            inputDevice = device;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Without a built-in mic, neither platform-based device is built, and both slots fall
            // back to the fixed ids below even when an earpiece or speaker was listed.
            if (inputDevice != null) {
                if (earpieceDevice != null) {
                    this.mBuiltInEarpieceDevice = createBuiltInEarpiece(earpieceDevice, inputDevice);
                }
                if (speakerDevice != null) {
                    this.mBuiltInSpeakerDevice = createBuiltInSpeaker(speakerDevice, inputDevice);
                }
            }
        }
        // This covers devices below API 23 and any device type the platform did not report.
        if (this.mBuiltInEarpieceDevice == null) {
            this.mBuiltInEarpieceDevice = createBuiltInEarpiece();
        }
        if (this.mBuiltInSpeakerDevice == null) {
            this.mBuiltInSpeakerDevice = createBuiltInSpeaker();
        }
        // Bluetooth is always cleared here and is filled again only by headset events. The USB
        // slot is overwritten by handleUsbDevice just below.
        this.mWiredHeadsetDevice = null;
        this.mWiredHeadphonesDevice = null;
        this.mBluetoothHeadsetDevice = null;
        OsUsbDevice osUsbDevice = this.mOsUsbHelper.getUsbDevice();
        if (osUsbDevice != null) {
            usbDescription = osUsbDevice.toString();
        } else {
            usbDescription = "null";
        }
        this.mLog.d(TAG, "Handle USB device: " + usbDescription);
        handleUsbDevice(osUsbDevice);
        WiredHeadsetPlugState plugState = this.mOsAudioManagerHelper.getWiredHeadsetPlugState();
        if (plugState != null) {
            plugStateDescription = plugState.toString();
        } else {
            plugStateDescription = "null";
        }
        this.mLog.d(TAG, "Handle Wired Headset device: " + plugStateDescription);
        handleWiredHeadsetPlugState(plugState);
    }

    /**
     * A deep copy is made under the lock, so callers can keep or change the result without
     * touching the stored list. Its active flags do not follow later route changes.
     */
    public List<AudioDeviceInfo> getDevices() {
        List<AudioDeviceInfo> copyDevices;
        synchronized (this.mMutex) {
            copyDevices = Utils.deepCopy(this.mLastDeviceList);
            if (copyDevices == null) {
                copyDevices = Utils.emptyList();
            }
        }
        return copyDevices;
    }

    /**
     * deviceType is an android.media.AudioDeviceInfo TYPE_ constant. The method returns false when
     * the manager is destroyed or no device of that type is known, and true otherwise, even if the
     * list did not change. The route can be overridden later: if the earpiece is chosen while a
     * wired headset is known, findCurrentAudioRoute reports the headset, and the next poll can
     * move the active flag to it.
     */
    public boolean setAudioRoute(int deviceType) {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return false;
        }
        synchronized (this.mMutex) {
            if (this.mDestroyed) {
                return false;
            }
            AudioDeviceInfo targetDevice = findDeviceByType(deviceType);
            if (targetDevice == null) {
                return false;
            }
            this.mLog.i(TAG, "Force set audio route to " + targetDevice);
            // For the speaker, SCO is stopped and switched off before the speaker is turned on.
            // For Bluetooth, the speaker is turned off before SCO is enabled and started. Any
            // other type clears both flags and leaves the OS to route by what is plugged in.
            if (targetDevice.isTypeBuiltinSpeaker()) {
                this.mOsAudioManagerHelper.stopBluetoothSco();
                this.mOsAudioManagerHelper.setBluetoothScoOn(false);
                this.mOsAudioManagerHelper.setSpeakerphoneOn(true);
            } else if (targetDevice.isTypeBluetoothSco()) {
                this.mOsAudioManagerHelper.setSpeakerphoneOn(false);
                this.mOsAudioManagerHelper.setBluetoothScoOn(true);
                this.mOsAudioManagerHelper.startBluetoothSco();
            } else {
                this.mOsAudioManagerHelper.setSpeakerphoneOn(false);
                this.mOsAudioManagerHelper.stopBluetoothSco();
                this.mOsAudioManagerHelper.setBluetoothScoOn(false);
            }
            setActiveDevice(targetDevice.type());
            devices = updateDeviceList();
        }
        // Observers are called after mMutex is released, so their callbacks never run while the
        // lock is held.
        if (devices != null) {
            notifyDeviceList(devices);
            return true;
        }
        return true;
    }

    /**
     * A plug change rebuilds the wired slots and re-derives the active device from the OS flags,
     * so unplugging a headset that was active moves the flag to USB or the earpiece.
     */
    private void onWiredHeadsetPlugStateChanged(WiredHeadsetPlugState state) {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return;
        }
        this.mLog.i(TAG, "On wired plug state changed. state=" + state);
        synchronized (this.mMutex) {
            if (this.mDestroyed) {
                return;
            }
            handleWiredHeadsetPlugState(state);
            setCurrentDevice();
            devices = updateDeviceList();
        }
        if (devices != null) {
            notifyDeviceList(devices);
        }
    }

    /**
     * At most one of the two wired slots is non-null. A null state counts as unplugged, and a
     * plugged device with a microphone becomes a headset while one without becomes headphones.
     */
    private void handleWiredHeadsetPlugState(WiredHeadsetPlugState state) {
        if (state == null || !state.isPlugged()) {
            this.mWiredHeadsetDevice = null;
            this.mWiredHeadphonesDevice = null;
        } else if (state.hasMicrophone()) {
            this.mWiredHeadsetDevice = toAudioDevice(state);
            this.mWiredHeadphonesDevice = null;
        } else {
            this.mWiredHeadsetDevice = null;
            this.mWiredHeadphonesDevice = toAudioDevice(state);
        }
    }

    /**
     * A null device clears the slot, so an unplug and the absence of a device at start are treated
     * the same way.
     */
    private void handleUsbDevice(OsUsbDevice usbDevice) {
        if (usbDevice != null) {
            this.mUsbDevice = toAudioDevice(usbDevice);
        } else {
            this.mUsbDevice = null;
        }
    }

    /**
     * The proxy is always stored. Below API 23, the last connected device in the proxy's list
     * becomes the headset. If that list is empty, the method returns without changing the slot or
     * notifying. On API 23 and above, the headset slot is filled only by connection-state events.
     */
    private void onBluetoothHeadsetProxyChanged(BluetoothHeadset proxy) {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return;
        }
        this.mLog.i(TAG, "On Bluetooth headset proxy changed. proxy=" + proxy);
        synchronized (this.mMutex) {
            if (this.mDestroyed) {
                return;
            }
            this.mBluetoothHeadsetProfile = proxy;
            devices = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && proxy != null) {
                List<BluetoothDevice> connectedBluetoothDevices = proxy.getConnectedDevices();
                if (connectedBluetoothDevices.isEmpty()) {
                    return;
                }
                this.mBluetoothHeadsetDevice = toBluetoothAudioDevice(connectedBluetoothDevices.get(connectedBluetoothDevices.size() - 1));
                // When no route can be derived, the new headset is marked active so that one
                // device still holds the flag.
                if (!setCurrentDevice()) {
                    setActiveDevice(this.mBluetoothHeadsetDevice.type());
                }
                devices = updateDeviceList();
            }
        }
        if (devices != null) {
            notifyDeviceList(devices);
        }
    }

    /**
     * Only TURNING_OFF and OFF have an effect: they drop the headset and re-derive the route.
     * Turning on adds nothing, because a headset returns only through a connection event.
     */
    private void onBluetoothAdapterStateChanged(BluetoothAdapterState adapterState) {
        if (this.mDestroyed) {
            return;
        }
        this.mLog.i(TAG, "On Bluetooth adapter state changed. state=" + adapterState);
        switch (adapterState.state()) {
            case TURNING_OFF:
            case OFF:
                List<AudioDeviceInfo> devices = null;
                synchronized (this.mMutex) {
                    if (this.mDestroyed) {
                        return;
                    }
                    this.mBluetoothHeadsetDevice = null;
                    setCurrentDevice();
                    List<AudioDeviceInfo> newDeviceList = updateDeviceList();
                    if (newDeviceList != null) {
                        devices = newDeviceList;
                    }
                }
                if (devices != null) {
                    notifyDeviceList(devices);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Connecting and other intermediate states are ignored. On CONNECTED, the new headset replaces
     * any earlier one, because only one Bluetooth slot exists.
     */
    private void onBluetoothHeadsetConnectionStateChanged(BluetoothHeadsetConnectionState connectionState) {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return;
        }
        this.mLog.i(TAG, "On Bluetooth headset connection state changed. state=" + connectionState);
        switch (connectionState.state()) {
            case DISCONNECTING:
            case DISCONNECTED:
                synchronized (this.mMutex) {
                    if (this.mDestroyed) {
                        return;
                    }
                    // Newer events carry sink and source audio devices instead of a
                    // BluetoothDevice. Both forms produce type 7, so ids and name decide the match
                    // below; every BluetoothDevice gets ids 8/9, so only its name tells two apart.
                    AudioDeviceInfo newDevice = connectionState.bluetoothDevice() != null ? toBluetoothAudioDevice(connectionState.bluetoothDevice()) : toBluetoothAudioDevice(connectionState.sinkDevice(), connectionState.sourceDevice());
                    AudioDeviceInfo currentDevice = this.mBluetoothHeadsetDevice;
                    devices = null;
                    // Only drop the headset if the disconnected device is the one currently known
                    if (currentDevice == null || (newDevice.type() == this.mBluetoothHeadsetDevice.type() && newDevice.inputId() == this.mBluetoothHeadsetDevice.inputId() && newDevice.outputId() == this.mBluetoothHeadsetDevice.outputId() && Objects.equals(newDevice.name(), this.mBluetoothHeadsetDevice.name()))) {
                        this.mBluetoothHeadsetDevice = null;
                        setCurrentDevice();
                        devices = updateDeviceList();
                    }
                }
                if (devices != null) {
                    notifyDeviceList(devices);
                    return;
                }
                return;
            case CONNECTED:
                synchronized (this.mMutex) {
                    if (this.mDestroyed) {
                        return;
                    }
                    if (connectionState.bluetoothDevice() != null) {
                        this.mBluetoothHeadsetDevice = toBluetoothAudioDevice(connectionState.bluetoothDevice());
                    } else {
                        this.mBluetoothHeadsetDevice = toBluetoothAudioDevice(connectionState.sinkDevice(), connectionState.sourceDevice());
                    }
                    // As in the proxy handler, the connected headset takes the active flag only if
                    // no route could be derived.
                    if (!setCurrentDevice()) {
                        setActiveDevice(this.mBluetoothHeadsetDevice.type());
                    }
                    devices = updateDeviceList();
                }
                if (devices != null) {
                    notifyDeviceList(devices);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only the SCO flags are changed here; the device list is left alone, and the next poll picks
     * up any resulting route change. Both branches act only when isBluetoothScoStarted reports
     * true.
     */
    private void onBluetoothScoAudioStateChanged(BluetoothScoAudioState scoAudioState) {
        if (this.mDestroyed) {
            return;
        }
        // The state replayed at subscription time is skipped, so an old SCO state does not switch
        // SCO on or off.
        if (scoAudioState.isInitialStickyBroadcast()) {
            return;
        }
        this.mLog.i(TAG, "On Bluetooth SCO audio state changed. state=" + scoAudioState);
        switch (scoAudioState.state()) {
            case DISCONNECTED:
                this.mLog.d(TAG, "Request turn off Bluetooth SCO headset for communications");
                synchronized (this.mMutex) {
                    if (this.mDestroyed) {
                        return;
                    }
                    if (this.mOsAudioManagerHelper.isBluetoothScoStarted()) {
                        this.mOsAudioManagerHelper.setBluetoothScoOn(false);
                        this.mOsAudioManagerHelper.stopBluetoothSco();
                    }
                    return;
                }
            case CONNECTED:
                synchronized (this.mMutex) {
                    if (this.mDestroyed) {
                        return;
                    }
                    if (this.mOsAudioManagerHelper.isBluetoothScoStarted()) {
                        this.mLog.d(TAG, "Request use of Bluetooth SCO headset for communications");
                        this.mOsAudioManagerHelper.setBluetoothScoOn(true);
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * This does the same work as handleUsbDevice, then re-derives the route, so plugging in USB
     * with no wired device present moves the active flag from the earpiece to USB.
     */
    private void onUsbDeviceChanged(OsUsbDevice usbDevice) {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return;
        }
        this.mLog.i(TAG, "On USB device changed. device=" + usbDevice);
        synchronized (this.mMutex) {
            if (this.mDestroyed) {
                return;
            }
            if (usbDevice != null) {
                this.mUsbDevice = toAudioDevice(usbDevice);
            } else {
                this.mUsbDevice = null;
            }
            setCurrentDevice();
            devices = updateDeviceList();
        }
        if (devices != null) {
            notifyDeviceList(devices);
        }
    }

    /**
     * Each poll catches routing changes made outside this class, such as another app turning on
     * the speakerphone, and moves the active flag to match.
     */
    private void monitorAudioRouteChanges() {
        List<AudioDeviceInfo> devices;
        if (this.mDestroyed) {
            return;
        }
        synchronized (this.mMutex) {
            if (this.mDestroyed) {
                return;
            }
            devices = null;
            try {
                AudioDeviceInfo newRouteDevice = findCurrentAudioRoute();
                // getActiveDevice throws when no slot is active, and the catch below logs it, so
                // that tick changes nothing. If the derived route is null, equals returns false:
                // the change is logged and the list rebuilt, but no flag is moved.
                if (!getActiveDevice().equals(newRouteDevice)) {
                    this.mLog.i(TAG, "Audio route change detected. New audio route " + newRouteDevice);
                    if (newRouteDevice != null) {
                        setActiveDevice(newRouteDevice.type());
                    }
                    devices = updateDeviceList();
                }
            } catch (Exception e) {
                this.mLog.e(TAG, e.toString());
            }
        }
        if (devices != null) {
            notifyDeviceList(devices);
        }
    }

    /**
     * The list holds at most one of wired headset, headphones, USB or earpiece, taken in that
     * priority, then the speaker, then Bluetooth. A headset plus USB plus Bluetooth gives
     * [headset, speaker, Bluetooth]. The copy is needed because setActiveDevice changes the slot
     * objects in place: without it, mLastDeviceList would change along with them and
     * updateDeviceList could never see a change.
     */
    private List<AudioDeviceInfo> buildAvailableDeviceList() {
        List<AudioDeviceInfo> availableDeviceList = Utils.emptyList();
        if (this.mWiredHeadsetDevice != null) {
            availableDeviceList.add(this.mWiredHeadsetDevice);
        } else if (this.mWiredHeadphonesDevice != null) {
            availableDeviceList.add(this.mWiredHeadphonesDevice);
        } else if (this.mUsbDevice != null) {
            availableDeviceList.add(this.mUsbDevice);
        } else if (this.mBuiltInEarpieceDevice != null) {
            availableDeviceList.add(this.mBuiltInEarpieceDevice);
        }
        if (this.mBuiltInSpeakerDevice != null) {
            availableDeviceList.add(this.mBuiltInSpeakerDevice);
        }
        if (this.mBluetoothHeadsetDevice != null) {
            availableDeviceList.add(this.mBluetoothHeadsetDevice);
        }
        return Utils.deepCopy(availableDeviceList);
    }

    /**
     * Exceptions thrown by observers are logged and swallowed, so a failing observer cannot break
     * the handler or poll that triggered the notification.
     */
    private void notifyDeviceList(List<AudioDeviceInfo> devices) {
        if (this.mDestroyed || devices == null) {
            return;
        }
        try {
            this.mLog.d(TAG, "Notify a change of device list");
            notifyOnEvent(devices);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The method returns the new list when it differs from the stored one, and null otherwise;
     * callers notify only on a non-null result. Callers hold mMutex, or are in the constructor,
     * because the compare-and-store must not interleave with another update.
     */
    private List<AudioDeviceInfo> updateDeviceList() {
        List<AudioDeviceInfo> devices = buildAvailableDeviceList();
        if (!devices.equals(this.mLastDeviceList)) {
            this.mLog.d(TAG, "Device list changed.\nNew list: " + devices + "\nOld list: " + this.mLastDeviceList);
            this.mLastDeviceList = devices;
            return devices;
        }
        return null;
    }

    /**
     * Both headset types map to their own slot, so asking for one kind of wired device while the
     * other is plugged returns null.
     */
    private AudioDeviceInfo findDeviceByType(int type) {
        switch (type) {
            case TYPE_BUILTIN_EARPIECE:
                return this.mBuiltInEarpieceDevice;
            case TYPE_BUILTIN_SPEAKER:
                return this.mBuiltInSpeakerDevice;
            case TYPE_WIRED_HEADSET:
                return this.mWiredHeadsetDevice;
            case TYPE_WIRED_HEADPHONES:
                return this.mWiredHeadphonesDevice;
            case TYPE_BLUETOOTH_SCO:
                return this.mBluetoothHeadsetDevice;
            case TYPE_USB_DEVICE:
                return this.mUsbDevice;
            default:
                return null;
        }
    }

    /**
     * The priority order is: speakerphone flag, then Bluetooth (known, SCO available off-call,
     * started, and connected or connecting), then wired headset, headphones, USB, and finally the
     * earpiece. The result is null only when the earpiece slot is null.
     */
    private AudioDeviceInfo findCurrentAudioRoute() {
        AudioDeviceInfo newActiveDevice;
        if (this.mOsAudioManagerHelper.isSpeakerphoneOn()) {
            newActiveDevice = this.mBuiltInSpeakerDevice;
        } else if (this.mBluetoothHeadsetDevice != null && this.mOsAudioManagerHelper.isBluetoothScoAvailableOffCall() && this.mOsAudioManagerHelper.isBluetoothScoStarted() && this.mOsAudioManagerHelper.isBluetoothScoConnectedOrConnecting()) {
            newActiveDevice = this.mBluetoothHeadsetDevice;
        } else if (this.mWiredHeadsetDevice != null) {
            newActiveDevice = this.mWiredHeadsetDevice;
        } else if (this.mWiredHeadphonesDevice != null) {
            newActiveDevice = this.mWiredHeadphonesDevice;
        } else if (this.mUsbDevice != null) {
            newActiveDevice = this.mUsbDevice;
        } else {
            newActiveDevice = this.mBuiltInEarpieceDevice;
        }
        return newActiveDevice;
    }

    /**
     * The slots are checked in a fixed order and the first active one is returned. With no active
     * slot this throws, so callers must accept the exception or be sure a flag is set.
     */
    private AudioDeviceInfo getActiveDevice() {
        if (this.mBuiltInEarpieceDevice != null && this.mBuiltInEarpieceDevice.isActive()) {
            return this.mBuiltInEarpieceDevice;
        }
        if (this.mBuiltInSpeakerDevice != null && this.mBuiltInSpeakerDevice.isActive()) {
            return this.mBuiltInSpeakerDevice;
        }
        if (this.mWiredHeadsetDevice != null && this.mWiredHeadsetDevice.isActive()) {
            return this.mWiredHeadsetDevice;
        }
        if (this.mWiredHeadphonesDevice != null && this.mWiredHeadphonesDevice.isActive()) {
            return this.mWiredHeadphonesDevice;
        }
        if (this.mBluetoothHeadsetDevice != null && this.mBluetoothHeadsetDevice.isActive()) {
            return this.mBluetoothHeadsetDevice;
        }
        if (this.mUsbDevice != null && this.mUsbDevice.isActive()) {
            return this.mUsbDevice;
        }
        throw new IllegalStateException("No device is selected. The state is not allowed.");
    }

    /**
     * Each present slot is marked active exactly when its type matches, so at most one slot is
     * active because the slot types are all different. A type that matches no present slot clears
     * every flag.
     */
    private void setActiveDevice(int type) {
        if (this.mBuiltInEarpieceDevice != null) {
            this.mBuiltInEarpieceDevice.setIsActive(this.mBuiltInEarpieceDevice.type() == type);
        }
        if (this.mBuiltInSpeakerDevice != null) {
            this.mBuiltInSpeakerDevice.setIsActive(this.mBuiltInSpeakerDevice.type() == type);
        }
        if (this.mWiredHeadsetDevice != null) {
            this.mWiredHeadsetDevice.setIsActive(this.mWiredHeadsetDevice.type() == type);
        }
        if (this.mWiredHeadphonesDevice != null) {
            this.mWiredHeadphonesDevice.setIsActive(this.mWiredHeadphonesDevice.type() == type);
        }
        if (this.mBluetoothHeadsetDevice != null) {
            this.mBluetoothHeadsetDevice.setIsActive(this.mBluetoothHeadsetDevice.type() == type);
        }
        if (this.mUsbDevice != null) {
            this.mUsbDevice.setIsActive(this.mUsbDevice.type() == type);
        }
    }

    /**
     * The method returns false only when findCurrentAudioRoute finds nothing, and callers use that
     * result to decide whether to mark a new Bluetooth headset active themselves.
     */
    private boolean setCurrentDevice() {
        this.mLog.d(TAG, "Setting current device");
        AudioDeviceInfo newDevice = findCurrentAudioRoute();
        if (newDevice != null) {
            this.mLog.d(TAG, "Current device is: " + newDevice.toString());
            setActiveDevice(newDevice.type());
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "AudioDevicesManager{mToken=" + this.mToken + ", mExecutor=" + this.mExecutor + ", mOsAudioManagerHelper=" + this.mOsAudioManagerHelper + ", mOsBluetoothHelper=" + this.mOsBluetoothHelper + ", mMonitorAudioRouteTask=" + this.mMonitorAudioRouteTask + ", mBluetoothHeadsetProfile=" + this.mBluetoothHeadsetProfile + ", mBuiltInEarpieceDevice=" + this.mBuiltInEarpieceDevice + ", mBuiltInSpeakerDevice=" + this.mBuiltInSpeakerDevice + ", mWiredHeadsetDevice=" + this.mWiredHeadsetDevice + ", mWiredHeadphonesDevice=" + this.mWiredHeadphonesDevice + ", mBluetoothHeadsetDevice=" + this.mBluetoothHeadsetDevice + ", mUsbDevice=" + this.mUsbDevice + ", mLastDeviceList=" + this.mLastDeviceList + ", mDestroyed=" + this.mDestroyed + '}';
    }

    /**
     * This fallback earpiece uses fixed ids 1/2 and a mono layout in both directions.
     */
    private static AudioDeviceInfo createBuiltInEarpiece() {
        return new AudioDeviceInfo().setName("Earpiece").setType(TYPE_BUILTIN_EARPIECE).setInputId(EARPIECE_INPUT_DEVICE_ID).setOutputId(EARPIECE_OUTPUT_DEVICE_ID).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * The input id comes from the built-in mic and the output id from the earpiece, so both ids
     * are platform ids.
     */
    private static AudioDeviceInfo createBuiltInEarpiece(android.media.AudioDeviceInfo outputDevice, android.media.AudioDeviceInfo inputDevice) {
        return new AudioDeviceInfo().setName("Earpiece").setType(TYPE_BUILTIN_EARPIECE).setInputId(inputDevice.getId()).setOutputId(outputDevice.getId()).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    private static AudioDeviceInfo createBuiltInSpeaker() {
        return new AudioDeviceInfo().setName("Speakerphone").setType(TYPE_BUILTIN_SPEAKER).setInputId(SPEAKERPHONE_INPUT_DEVICE_ID).setOutputId(SPEAKERPHONE_OUTPUT_DEVICE_ID).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    private static AudioDeviceInfo createBuiltInSpeaker(android.media.AudioDeviceInfo outputDevice, android.media.AudioDeviceInfo inputDevice) {
        return new AudioDeviceInfo().setName("Speakerphone").setType(TYPE_BUILTIN_SPEAKER).setInputId(inputDevice.getId()).setOutputId(outputDevice.getId()).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * Every BluetoothDevice-based headset gets the same ids 8/9, which is why the disconnect check
     * must also compare names.
     */
    private static AudioDeviceInfo toBluetoothAudioDevice(BluetoothDevice device) {
        return new AudioDeviceInfo().setName(device.getName()).setType(TYPE_BLUETOOTH_SCO).setInputId(BLUETOOTH_INPUT_DEVICE_ID).setOutputId(BLUETOOTH_OUTPUT_DEVICE_ID).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * The name comes from the output device. When called with the event's sink and source, the
     * sink supplies outputId and the source supplies inputId.
     */
    private static AudioDeviceInfo toBluetoothAudioDevice(android.media.AudioDeviceInfo outputDevice, android.media.AudioDeviceInfo inputDevice) {
        return new AudioDeviceInfo().setName(outputDevice.getProductName().toString()).setType(TYPE_BLUETOOTH_SCO).setInputId(inputDevice.getId()).setOutputId(outputDevice.getId()).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * The type follows hasMicrophone, matching how handleWiredHeadsetPlugState chooses the slot.
     * Output is stereo and input mono, and headphones still copy the input id from the state.
     */
    private static AudioDeviceInfo toAudioDevice(WiredHeadsetPlugState state) {
        return new AudioDeviceInfo().setType(state.hasMicrophone() ? TYPE_WIRED_HEADSET : TYPE_WIRED_HEADPHONES).setName(state.getName()).setInputId(state.getInputDeviceId()).setOutputId(state.getOutputDeviceId()).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO));
    }

    /**
     * Unlike the other factories, this one also records the vendor and product ids of the USB
     * device.
     */
    private static AudioDeviceInfo toAudioDevice(OsUsbDevice usbDevice) {
        return new AudioDeviceInfo().setType(TYPE_USB_DEVICE).setName(usbDevice.getProductName()).setInputId(usbDevice.getInputId()).setOutputId(usbDevice.getOutputId()).setIsActive(false).setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO)).setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO)).setVendorId(usbDevice.getVendorId()).setProductId(usbDevice.getProductId());
    }
}
