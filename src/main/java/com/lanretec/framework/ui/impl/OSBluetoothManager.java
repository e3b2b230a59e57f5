/*
 * Opens and closes an audio SCO link to a paired Bluetooth device through AudioManager and
 * BluetoothAdapter, whose calls go through reflection in UtilsOS. The constructor decides once
 * whether the feature is available and, only then, registers a receiver for SCO state broadcasts.
 * startBluetooth stores a callback that the receiver runs on each state change, and stopBluetooth
 * clears it. The isOn flag pairs each start of the SCO channel with one stop, and release undoes
 * the registration and any open channel.
 */
package com.lanretec.framework.ui.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Iterator;
import java.util.Set;

class OSBluetoothManager implements OSMediaManager.BluetoothManager {
    protected static final String LOG_TAG = "FW_MEDIA";

    private AudioManager  audioManager;
    /**
     * Held as a plain Object because every call on it is made by reflection.
     */
    private Object bluetoothAdapter;
    private boolean isAvailable = false;
    /**
     * Indicate if the BT-SCO channel has been started
     */
    private boolean isOn = false;
    /**
     * Current SCO audio state
     */
    private int state= 0/*SCO_AUDIO_STATE_DISCONNECTED*/;

    /**
     * Set by startBluetooth and cleared by stopBluetooth; the receiver runs it after every SCO
     * state broadcast while it is set.
     */
    private Runnable runWhenDetected;

    public static final int RENDER = 0x40000;
    // Device Class encoding
    public static final int AUDIO_VIDEO_HANDSFREE = 1032;
    public static final int AUDIO_VIDEO_CAR_AUDIO = 1056;
    public static final int AUDIO_VIDEO_LOUDSPEAKER = 1044;
    public static final int AUDIO_VIDEO_HEADPHONES = 1048;
    public static final int AUDIO_VIDEO_PORTABLE_AUDIO = 1052;
    public static final int AUDIO_VIDEO_HIFI_AUDIO = 1064;
    public static final int AUDIO_VIDEO_WEARABLE_HEADSET = 1028;


    public static final String EXTRA_SCO_AUDIO_STATE
            = "android.media.extra.SCO_AUDIO_STATE";
    public static final String ACTION_SCO_AUDIO_STATE_CHANGED
            = "android.media.SCO_AUDIO_STATE_CHANGED";
    public static final int SCO_AUDIO_STATE_ERROR = -1;
    public static final int SCO_AUDIO_STATE_DISCONNECTED = 0;
    public static final int SCO_AUDIO_STATE_CONNECTED = 1;


    /**
     * A reported 0 is stored as SCO_AUDIO_STATE_DISCONNECTED; any other state than 0 or 1 is stored
     * as SCO_AUDIO_STATE_ERROR.
     * After that, startBluetooth does nothing until state changes again.
     */
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onReceive " + intent.getAction());
            // Only the SCO state action is handled; the extra defaults to -1 when absent, which is
            // stored as the error state.
            if (intent.getAction().equals(ACTION_SCO_AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE,
                        -1);
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Bluetooth sco state changed : " + state);

                if (state == 1) {
                    OSBluetoothManager.this.state = SCO_AUDIO_STATE_CONNECTED;
                } else if (state == SCO_AUDIO_STATE_DISCONNECTED) {
                    OSBluetoothManager.this.state = SCO_AUDIO_STATE_DISCONNECTED;
                } else
                    OSBluetoothManager.this.state = SCO_AUDIO_STATE_ERROR;

                if (runWhenDetected != null) {
                    runWhenDetected.run();
                }
            }
        }
    };

    /**
     * Availability needs three things in turn: a default adapter, SCO reported as usable off-call,
     * and a paired audio device found by checkAvailable. Any exception is logged, and construction
     * finishes with whatever fields were already set.
     */
    OSBluetoothManager() {
         try {

            audioManager = (AudioManager) OSContext.getContext().
                    getSystemService(Context.AUDIO_SERVICE);
            bluetoothAdapter = UtilsOS.invokeMethodReturnObject("android.bluetooth.BluetoothAdapter",
                    "getDefaultAdapter", null);
            if (bluetoothAdapter != null) {
                isAvailable = UtilsOS.invokeMethodReturnBool(audioManager, "isBluetoothScoAvailableOffCall", null);
                if (isAvailable) {
                    isAvailable = checkAvailable();
                }
            }
            // The receiver is registered only when available, which is why release unregisters
            // under the same condition.
            if (isAvailable) {
                OSContext.getContext().registerReceiver(mediaStateReceiver, new IntentFilter(ACTION_SCO_AUDIO_STATE_CHANGED));
            }
         }catch (Exception e){
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
         }
    }


    @Override
    public void release() {
        if (isAvailable) {
            OSContext.getContext().unregisterReceiver(mediaStateReceiver);
        }
        if (isOn) {
            // Routing is switched off before the channel is stopped, matching the order in
            // stopBluetooth.
            setBluetoothSco(false);
            stopBluetoothSco();
            isOn = false;
        }
    }


    @Override
    public int getState() {
        // Holds the value last written by the receiver or by the fallback in startBluetooth; it
        // starts as disconnected.
        return state;
    }

    /**
     * @return true if Bluetooth device is available for current platform.
     */

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * If we have a Bluetooth connection with smartphone
     * up BT-SCO(Synchronous connection-oriented Bluetooth Link) Channel
     */

    @Override
    public void startBluetooth(Runnable run) {
        // Once a broadcast has reported an error state, starting does nothing until a later
        // broadcast changes the state.
        if (!isAvailable || state == SCO_AUDIO_STATE_ERROR)
            return;
        // Routing is reasserted on every call, even when the channel is already on; only the first
        // call after a stop stores the callback and starts SCO.
        setBluetoothSco(true);

        if (isOn) return;

        isOn = true;

        runWhenDetected = run;
        boolean startState = startBluetoothSco();
        // When the reflective start call reports false and no connection is recorded, the state is
        // set to connected and the callback runs right away, so the caller still gets its
        // notification without a broadcast.
        if (!startState){
            if (state != SCO_AUDIO_STATE_CONNECTED){
                state = SCO_AUDIO_STATE_CONNECTED;
                run.run();
            }
        }
    }

    /**
     * If we have a Bluetooth connection with smartphone
     * down BT-SCO(Synchronous connection-oriented Bluetooth Link) Channel
     */

    @Override
    public void stopBluetooth() {
        // The routing flag and the callback are cleared even if the channel was never started; the
        // channel itself is stopped only when isOn says it was started.
        if (!isAvailable)
            return;
        setBluetoothSco(false);
        runWhenDetected = null;
        if (!isOn) return;
        isOn = false;
        stopBluetoothSco();
    }

    /*
    Try to find paired devices
     */

    private boolean checkAvailable() {
        // Returns true at the first paired device that either offers the RENDER service or has one
        // of the listed audio device classes. It returns false when Bluetooth is off, no device
        // matches, or a reflective call throws, because result is set to true only right before
        // breaking out of the loop.
        boolean result = false;
        if (bluetoothAdapter != null) {
            try {
                //Check is Bluetooth enabled
                if (UtilsOS.invokeMethodReturnBool(bluetoothAdapter, "isEnabled", null)) {
                    Set<Object> devs = (Set<Object>)UtilsOS.invokeMethodReturnObject(bluetoothAdapter,
                            "getBondedDevices", null);
                    Iterator<Object> iterator = devs.iterator();
                    //Check is there any compatible devices
                    while (iterator.hasNext()) {
                        Object dev = iterator.next();
                        if (dev != null) {
                            Object cl = UtilsOS.invokeMethodReturnObject(dev, "getBluetoothClass", null);
                            if (cl != null) {
                                // A device that offers the service ends the search without its
                                // device class being read.
                                result = UtilsOS.invokeMethodReturnBool(cl, "hasService", new Object[]{RENDER});
                                if (result)
                                    break;
                                int deviceClass = UtilsOS.invokeMethodReturnInt(cl, "getDeviceClass", null);
                                if ((deviceClass == AUDIO_VIDEO_HANDSFREE) ||
                                        (deviceClass == AUDIO_VIDEO_CAR_AUDIO) ||
                                        (deviceClass == AUDIO_VIDEO_LOUDSPEAKER) ||
                                        (deviceClass == AUDIO_VIDEO_HEADPHONES) ||
                                        (deviceClass == AUDIO_VIDEO_PORTABLE_AUDIO) ||
                                        (deviceClass == AUDIO_VIDEO_HIFI_AUDIO) ||
                                        (deviceClass == AUDIO_VIDEO_WEARABLE_HEADSET)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
            }
        }

        return result;
    }

    private boolean startBluetoothSco() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "startBluetoothSco");
        // All three channel helpers log and then pass their result straight from
        // UtilsOS.invokeMethod; only startBluetooth uses it.
        return UtilsOS.invokeMethod(audioManager, "startBluetoothSco", new Object[]{});
    }

    private boolean stopBluetoothSco() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "stopBluetoothSco");
        return UtilsOS.invokeMethod(audioManager, "stopBluetoothSco", new Object[]{});
    }

    private boolean setBluetoothSco(boolean enable) {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "setBluetoothScoOn " + enable);
        return UtilsOS.invokeMethod(audioManager, "setBluetoothScoOn", new Object[]{enable});
    }
}
