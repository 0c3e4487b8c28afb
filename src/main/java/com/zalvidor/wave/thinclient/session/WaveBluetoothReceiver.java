/*
 * Reacts to Bluetooth and airplane-mode broadcasts by updating the session controller. A classic
 * (non-LE) device connecting marks a headset as connected. Any disconnect first releases
 * push-to-talk and rechecks audio; if the lost device is the configured PTT device, or airplane
 * mode changes, the Bluetooth summary is removed and Bluetooth PTT functions are stopped.
 * Discovery events and unrecognized actions are only logged.
 */
package com.zalvidor.wave.thinclient.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

public class WaveBluetoothReceiver extends BroadcastReceiver
{

    public static final String      TAG                  = WaveBluetoothReceiver.class.getSimpleName();
    private BluetoothDevice         mBluetoothDevice;
    private SavoxPTTService    service;
    private Context                 context;
    private WaveSessionController   mSession;

    private BluetoothAdapter adapter;

    public WaveBluetoothReceiver(SavoxPTTService service, Context context, WaveSessionController session)
    {
        this.service = service;
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        mSession = session;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();

        // Read for every action; broadcasts without a device, such as airplane-mode changes, leave
        // it null, and their branches do not touch it.
        mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // When discovery finds a device
            WtcLog.info(TAG, "Device found");
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            WtcLog.info(TAG, "Bluetooth Device ACTION ACL connected");
            // getType exists only from API 18, so on older devices the headset-connected flag is
            // never set here; LE devices are excluded so only classic headsets count.
            if (Build.VERSION.SDK_INT >= 18)
            {
                if (mBluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                {
                    mSession.setBluetoothHeadsetConnected(true);
                }
            }

            WtcLog.info(TAG, mBluetoothDevice.getName());
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            // When discovery cycle finishes
            WtcLog.info(TAG, "Done Searching");
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            // Bluetooth connection dropped
            mSession.getPushToTalkManager().doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);
            // Push-to-talk is released first, both the talk request and the button state, so a
            // dropped device does not leave push-to-talk active.
            mSession.getPushToTalkManager().buttonPress(false);

            // Audio is checked once for every disconnect, and again below after the headset flag
            // is cleared for classic devices.
            mSession.verifyAudioIntegrity();

            // Recorded for every device type, LE included.
            mSession.setBluetoothWasDisconnected(true);
            if (Build.VERSION.SDK_INT >= 18)
            {
                if (mBluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                {
                    mSession.setBluetoothHeadsetConnected(false);
                    mSession.verifyAudioIntegrity();
                }
            }
            if (Build.VERSION.SDK_INT >= 18)
            {
                // Only the device whose address matches the saved PTT device address triggers the
                // full shutdown; other disconnects end after the flag updates above.
                if (mBluetoothDevice.getAddress().equals(mSession.getPreferences().getBluetoothPttDeviceAddress()))
                {
                    if (mBluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                    {
                        mSession.sendMessage(Messages.BLUETOOTH_REMOVE_SUMMARY, 0, 0, null);
                        // The Bluetooth manager may be null, in which case the user notification
                        // is skipped.
                        if (mSession.getBluetoothManager() != null)
                        {
                            mSession.getBluetoothManager().notifyUserBluetoothIsDisconnected();
                        }
                        stopBluetoothPTTOperation();
                    }
                }
            }
        }
        else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action))
        {
            // Airplane mode stops Bluetooth PTT whether it was switched on or off, and without
            // checking any device.
            mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
            stopBluetoothPTTOperation();
        }
        else
        {
            // catch all the other Action, we don't know
            WtcLog.info(TAG, "OnReceive: " + action);
        }
    }

    private void stopBluetoothPTTOperation()
    {
        mSession.stopAllWaveBluetoothRelatedFunction();
        // The release is sent only while PTT is still pressed; here the button state is cleared
        // before the talk request, the reverse of the order in the disconnect branch.
        if (mSession.getPushToTalkManager().isPTTPressed())
        {
            mSession.getPushToTalkManager().buttonPress(false);
            mSession.getPushToTalkManager().doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);
        }
    }
}
