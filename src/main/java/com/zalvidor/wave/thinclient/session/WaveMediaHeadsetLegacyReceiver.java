/*
 * Routes media-button, screen on/off and wired-headset plug broadcasts to a listener held in
 * static fields shared by all instances. Media-button key events go to a shared
 * PulseButtonEventInterpreter, which calls back onButtonPress, onButtonRelease or onIgnore. Press
 * and release reach the listener only while a wired headset is recorded as inserted and no
 * Bluetooth HEADSET or A2DP profile is connected. The interpreter exists only after the
 * no-argument constructor has run, and the listener only after the listener constructor has run,
 * so button events reach the listener only once both have been called.
 */
package com.zalvidor.wave.thinclient.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WaveMediaHeadsetLegacyReceiver extends BroadcastReceiver implements ButtonEventInterpreter.ButtonInterpreterCallbacks {

    private static final String TAG = WtcLog.TAG(WaveMediaHeadsetLegacyReceiver.class);

    /**
     * Created by the first no-argument instance and bound to it for callbacks; later instances
     * reuse it.
     */
    private static ButtonEventInterpreter sInterpreter;
    private static WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks sListener;

    private static final int[] sBluetoothProfilesToWatch = {
            BluetoothProfile.HEADSET,
            BluetoothProfile.A2DP
    };

    /**
     * Set from the last ACTION_HEADSET_PLUG seen while a listener was set; it starts false, so
     * button events are held back until a plug-in broadcast arrives.
     */
    private static boolean sIsHeadsetInserted = false;

    public WaveMediaHeadsetLegacyReceiver() {
        if (sInterpreter == null) {
            sInterpreter = new PulseButtonEventInterpreter(this);
        }
    }

    public WaveMediaHeadsetLegacyReceiver(WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener) {
        sListener = listener;
    }

    /**
     * ACTION_MEDIA_BUTTON is not in this filter; onReceive handles it only when such an intent is
     * delivered to this receiver by some other registration.
     */
    public IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();

        // Reads the static listener once, so the null check and the call use the same object even
        // if another constructor replaces it.
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;

        if (Intent.ACTION_MEDIA_BUTTON.equals(actionName)) {
            if (sInterpreter != null && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                sInterpreter.onEvent(keyEvent);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(actionName)) {
            if (listener != null) {
                listener.onScreenOff();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(actionName)) {
            if (listener != null) {
                listener.onScreenOn();
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(actionName)) {
            if (listener != null) {
                // A broadcast without a state extra changes nothing; state 0 means removed, and
                // any other value means inserted.
                if (intent.hasExtra("state")) {
                    int currentState = intent.getIntExtra("state", 0);

                    if (currentState == 0) {
                        sIsHeadsetInserted = false;
                        listener.onHeadsetRemoved();
                    } else {
                        sIsHeadsetInserted = true;
                        listener.onHeadsetInserted();
                    }
                }
            }
        }
    }

    @Override
    public void onButtonPress(int keyCode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        // Wired-button presses are suppressed while Bluetooth headset audio is connected, and
        // until a plug-in broadcast has been seen.
        if (listener != null && getIsHeadsetInserted() && !areBluetoothDevicesBonded()) {
            listener.onButtonPress(keyCode);
        }
    }

    @Override
    public void onButtonRelease(int keyCode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        if (listener != null && getIsHeadsetInserted() && !areBluetoothDevicesBonded()) {
            listener.onButtonRelease(keyCode);
        }
    }

    @Override
    public void onIgnore(int keyCode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        if (listener != null) {
            // Only KEYCODE_HEADSETHOOK is reported as an error, whatever the headset or Bluetooth
            // state.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    listener.onError(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean getIsHeadsetInserted() {
        return sIsHeadsetInserted;
    }

    /**
     * Returns true when the default adapter exists and either the platform is older than ICS or a
     * watched profile reports STATE_CONNECTED. With no adapter it returns false, so forwarding is
     * not blocked. The NewApi lint warning is suppressed because the profile query runs only on
     * ICS and later.
     */
    @SuppressLint("NewApi")
    private boolean areBluetoothDevicesBonded() {
        boolean areBonded = false;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Before ICS there was no way to detect Bluetooth connections, so just treat BT adapter as connected
                areBonded = true;
            } else {

                // Stops at the first connected profile; HEADSET is checked before A2DP.
                for (int btProfile : sBluetoothProfilesToWatch) {
                    if (btAdapter.getProfileConnectionState(btProfile) == BluetoothAdapter.STATE_CONNECTED) {
                        areBonded = true;
                        break;
                    }
                }
            }
        }

        return areBonded;
    }
}
