package com.zalvidor.wave.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.R;
import com.zalvidor.wave.settings.FragmentSettingsApplication;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.bluetooth.WaveBluetoothDevice;
import com.zalvidor.wave.thinclient.bluetooth.WaveBluetoothManager;
import com.zalvidor.wave.thinclient.bluetooth.WaveLowEnergyDevice;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This class is responsible for dealing with all the Wave Bluetooth scanning (learning) and connecting
 */
public class BluetoothHelper {
    public static final String TAG = BluetoothHelper.class.getSimpleName();
    private FragmentSettingsApplication mFragment; // The frag that contains the text to be filled out
    private BluetoothDevice mDevice; // Device chosen by the user
    private ApplicationWave mApplication; // WAVEApplication that maintains all info about the installed ui packager
    private boolean mSupported; // Flag that is set when the device is in the supported list
    private String mDeviceName; // Name of the device to learn
    private Context mContext; // Context of the caller
    private WSDKPreferences mPreferences; // The Prefences to use
    private WaveSessionController mSession; // The session to interact with Studio
    private WtcWeakReferenceHandler<BluetoothHelper> mHandler; // Handler for dealing witj messages from Studio
    private Set<String> mSupportedBluetoothDevices = new HashSet<String>(); // Regular bluetooth devices supported
    private Set<String> mSupportedLowEnergyDevices = new HashSet<String>(); // Low Energy bluetooth devices supported

    /**
     * Attaches the handler to the session before mFragment is assigned, so the session can deliver
     * messages from construction on. A null device leaves mDevice null and the name empty.
     */
    public BluetoothHelper(WSDKPreferences preferences, WaveSessionController session, BluetoothDevice device, ApplicationWave application, Context context, FragmentSettingsApplication fragment) {
        // grab stuff from params
        mPreferences = preferences;
        mSession = session;

        if (device != null) {
            mDeviceName = device.getName();
            mDevice = device;
        } else {
            mDeviceName = "";
        }
        mApplication = application;
        mContext = context;
        mSupportedBluetoothDevices = mApplication.getSupportedBluetoothDevices();
        mSupportedLowEnergyDevices = mApplication.getSupportedLeDevices();
        mSupported = false;

        // make the handler to handle all the messages from Studio
        mHandler = new WtcWeakReferenceHandler<BluetoothHelper>(this) {
            @Override
            protected void handleMessage(BluetoothHelper ref, Message msg) {
                ref.handleMessage(msg);
            }

        };
        // attach the handler to Studio
        mSession.attach(mHandler);
        mFragment = fragment;
    }

    /**
     * Helper method for the handler to figure out what messages need to be dealt with
     **/
    private void handleMessage(Message msg) {
        // Codes follow the case comments: 801 learned, 802 learning failed, 803 connected and
        // ready, 804 connected but not learned. Any other code is ignored.
        switch (msg.what) {

            // learning succeeded
            case Messages.BLUETOOTH_DEVICE_LEARNED:
                onBluetoothDeviceLearned();
                break;

            // learning failed (802) or connected but not learned (804)
            case Messages.BLUETOOTH_CONNECTION_FAIL:
            case Messages.BLUETOOTH_DEVICE_NOT_LEARNED:
                // connection failed or learning failed, so cancel the session
                if ((BluetoothAdapter.getDefaultAdapter().isEnabled()) && (mSession.getBluetoothManager() != null)) {
                    if (mSession.getBluetoothManager().getIsLearning()) {
                        WtcLog.info(TAG, "handleMessage(): Connection failed or not learned " +
                                        "(Bluetooth adapter is enabled)");
                        onBluetoothDeviceNotLearned();
                    }
                }
                // stop the bluetooth services
                mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG, 0, 0, null);

                if (msg.what == Messages.BLUETOOTH_DEVICE_NOT_LEARNED) {
                    onBluetoothDeviceNotLearned();
                }
                break;

            // connected and ready to learn
            case Messages.BLUETOOTH_CONNECTION_SUCCESS:
                onBluetoothConnectionSuccess();
                break;

            default:
                break;
        }
    }

    /**
     * Dialog that is displayed in settings when the device has been learned
     **/
    private void onBluetoothDeviceLearned() {
        // dialog to set and show
        mFragment.setAndShowDialog(mApplication.getString(R.string.bluetooth_read), mApplication.getString(R.string.bluetooth_read_success), mApplication.getString(R.string.settings_bluetooth_connected_close_button),
                null,
                new DialogInterface.OnClickListener() {
                    // close button marks the device as supported and connects it
                    public void onClick(DialogInterface dialog, int which) {
                        // Recording the name as supported makes handleBluetoothSelection take the
                        // connect path instead of starting another learn.
                        mSupported = true;
                        mSupportedBluetoothDevices.add(mDeviceName);
                        handleBluetoothSelection();
                    }
                },
                null);
    }

    /**
     * Dialog that is displayed in settings when the device has not been learned
     **/
    private void onBluetoothDeviceNotLearned() {
        mFragment.setAndShowDialog(mApplication.getString(R.string.settings_bluetooth_device), mApplication.getString(R.string.bluetooth_connect_fail), null,
                mApplication.getString(R.string.cancel),
                null,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dialog that is displayed in settings when the device has connected and waits for a button press
     **/
    private void onBluetoothConnectionSuccess() {
        mFragment.setAndShowDialog(mApplication.getString(R.string.bluetooth_initiate_read), mApplication.getString(R.string.settings_bluetooth_press_hold_message), null,
                mApplication.getString(R.string.settings_bluetooth_press_hold_cancel_button),
                null,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // stop bluetooth
                        WtcLog.info(TAG, "Leaning Press & Hold Cancel button clicked - stopping bluetooth");
                        // Cancelling stops every Wave Bluetooth function in the session, not only
                        // the pending learn.
                        mSession.stopAllWaveBluetoothRelatedFunction();
                    }
                });
    }

    /**
     * Method that deals gets the bluetooth adapter and determines whether or
     * not to connect and learn the new device
     **/
    public void handleBluetoothSelection() {
        // Classic names must match exactly. LE entries match when they contain the device name, so
        // an entry "PTT-600-AZ" matches a device named "PTT-600". mSupported is only ever set to
        // true, so after one match later calls skip both lookups and connect with doLe false.
        boolean doLe = false;
        BluetoothAdapter adapter = mSession.getAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

        for (String supportedDevice : mSupportedBluetoothDevices) {
            if (supportedDevice.equals(mDeviceName)) {
                mSupported = true;
                break;
            }
        }
        // The labelled block lets the inner loop leave both the loop and the if at the first LE
        // match.
        outer: if (!mSupported) {
            // not supported, check low energy
            for (String lowEnergySupported : mSupportedLowEnergyDevices) {
                if (lowEnergySupported.contains(mDeviceName)) {
                    mSupported = true;
                    doLe = true;
                    break outer;
                }
            }

        }

        // find the device
        for (BluetoothDevice temp : bondedDevices) {
            String name = temp.getName();
            if (name != null && name.contains(mDeviceName)) {
                mDevice = temp;
                if (mSupported) {
                    setUpBluetoothDeviceToConnectToPTTManager(doLe);
                } else {
                    doBluetoothLearning(temp);
                }
                break;
            }
        }

    }

    /**
     * Connects the bonded device if its name is supported, otherwise starts learning it
     **/
    public void connectBondedDeviceToPTTManager() {

        // Unlike handleBluetoothSelection, both sets are checked by exact name here. mDevice must
        // already be set by the constructor or setBluetoothDevice.
        if (mSupportedBluetoothDevices.contains(mDeviceName)) {

            setUpBluetoothDeviceToConnectToPTTManager(false);

        } else if (mSupportedLowEnergyDevices.contains(mDeviceName)) {

            setUpBluetoothDeviceToConnectToPTTManager(true);

        } else {
            // not supported, learn it
            doBluetoothLearning(mDevice);
        }
    }

    /**
     * Set the device to a new BluetoothDevice
     **/
    public void setBluetoothDevice(BluetoothDevice newDevice) {
        mDevice = newDevice;
    }

    /**
     * Private helper method used to connect to the devices if they have been supported. Checks to see
     * whether to use LE in the connection
     **/
    private void setUpBluetoothDeviceToConnectToPTTManager(boolean le) {
        // Keys come from mDevice.getName(), not mDeviceName, e.g. "PTT-Z_PRESS_VALUE". Press and
        // release values must already be stored under that name before this runs.
        SharedPreferences pref = WSDKPreferences.getPrivatePreferences(mApplication.getApplicationContext(), "pref_file_app");
        // get values based on the name of the BluetoothDevice, use the values to connect to the ptt
        String pressString = pref.getString(mDevice.getName() + "_PRESS_VALUE", null);
        String releaseString = pref.getString(mDevice.getName() + "_RELEASE_VALUE", null);
        // convert the string into a byte array
        byte[] press = Base64.decode(pressString, Base64.DEFAULT);
        byte[] release = Base64.decode(releaseString, Base64.DEFAULT);
        // create the Bluetooth Manager and set it
        WaveBluetoothManager bluetoothManager = new WaveBluetoothManager(mSession, false);
        if (!le) {
            WaveBluetoothDevice device = new WaveBluetoothDevice(mDevice.getName(), mDevice, press, release);
            bluetoothManager.setBluetoothDevice(device);
        } else {
            // also grab the BLE UUID's
            String serviceId = pref.getString(mDevice.getName() + "_SERVICE", null);
            String characteristic = pref.getString(mDevice.getName() + "_CHARACTERISTIC", null);
            String descriptor = pref.getString(mDevice.getName() + "_DESCRIPTOR", null);
            UUID service = null;
            UUID chrac = null;
            UUID desc = null;
            if (serviceId != null) {
                service = UUID.fromString(serviceId);
            }
            if (characteristic != null) {
                chrac = UUID.fromString(characteristic);
            }
            if (descriptor != null) {
                desc = UUID.fromString(descriptor);
            }
            // create the LE Device and set it into the LE Manager
            WaveLowEnergyDevice mDevice = new WaveLowEnergyDevice(this.mDevice.getName(), press, release, service, chrac, desc, this.mDevice);
            bluetoothManager.setLowEnergyDevice(mDevice);
        }

        mSession.setBtManager(null);
        mSession.setBtManager(bluetoothManager);

    }

    /**
     * Learning method that is used to learn the device selected. Shows the connecting dialog
     * and starts learning the given device
     **/
    private void doBluetoothLearning(BluetoothDevice temp) {
        // These texts come from the UI package by key, not from R resources like the other
        // dialogs.
        String initiateRead = mSession.getPlatformManager().getStringFromUiPackage("bluetooth_initiate_read");
        String connecting = mSession.getPlatformManager().getStringFromUiPackage("login_overlay_connecting_label");
        String cancel = mSession.getPlatformManager().getStringFromUiPackage("settings_bluetooth_press_hold_cancel_button");
        // set and show the dialog
        mFragment.setAndShowDialog(
                initiateRead,
                connecting,
                null,
                cancel,
                null,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // stop bluetooth
                        WtcLog.info(TAG, "Leaning Connecting Cancel button clicked - stopping bluetooth");
                        mSession.stopAllWaveBluetoothRelatedFunction();
                    }
                });

        // create the manager and set the device to learn
        WaveBluetoothManager bluetoothManager = new WaveBluetoothManager(mSession, true);
        bluetoothManager.setDeviceToLearn(temp);

    }

    /**
     * Method used to write the initinal supported devices to the preferences including press, release, service, characteristic, and descriptor
     *
     * @param session     - reference to the controller
     * @param context     - context
     * @param application - application
     */
    public static void writeInitialPreferences(WaveSessionController session, Context context, ApplicationWave application) {
        WSDKPreferences prefs = session.getPreferences();
        application.getSupportedBluetoothDevices();
        application.getSupportedLeDevices();

        SharedPreferences pref = WSDKPreferences.getPrivatePreferences(context, "pref_file_app");
        SharedPreferences.Editor editor = pref.edit();
        // grab the bluetooth devices
        Set<String> supportedDevices;
        supportedDevices = prefs.getSupportedBluetoothDevices();
        Set<String> supportedDevicesLE;
        // grab the LE bluetooth devices
        supportedDevicesLE = prefs.getDefaultSupportedBluetoothLowEnergy();
        // if the shared preferences have not been initiated:
        if (!pref.getBoolean("DEFAULT_DEVICES_INITIATED", false)) {
            // write the default values to prefs, make a new value object
            // and get the store
            BluetoothPttValues values = new BluetoothPttValues();
            for (String name : supportedDevices) {
                if (!pref.contains(name + "_PRESS_VALUE")) {
                    // Every name in supportedDevices is looked up in BluetoothPttValues by exact
                    // name.
                    editor.putString(
                            name + "_PRESS_VALUE",
                            Base64.encodeToString(
                                    values.getPressValues().get(
                                            name),
                                    Base64.DEFAULT));
                }
                if (!pref.contains(name + "_RELEASE_VALUE")) {
                    editor.putString(
                            name + "_RELEASE_VALUE",
                            Base64.encodeToString(
                                    values.getReleaseValues().get(
                                            name),
                                    Base64.DEFAULT));

                }

            }
            // apply this change
            editor.putBoolean(
                    "DEFAULT_DEVICES_INITIATED",
                    true);

        } else {
            Log.wtf("devices", "initiated");
        }
        if (!pref.getBoolean("DEFAULT_LE_DEVICES_INITIATED", false)) {
            // store the default LE values and UUIDs
            BluetoothLowEnergyPttValues LEvalues = new BluetoothLowEnergyPttValues();
            for (String le : supportedDevicesLE) {
                if (!pref.contains(le + "_PRESS_VALUE")) {
                    editor.putString(
                            le + "_PRESS_VALUE",
                            Base64.encodeToString(
                                    LEvalues
                                            .getPressValues()
                                            .get(le),
                                    Base64.DEFAULT));
                }
                if (!pref.contains(le + "_RELEASE_VALUE")) {
                    editor.putString(
                            le + "_RELEASE_VALUE",
                            Base64.encodeToString(
                                    LEvalues
                                            .getReleaseValues()
                                            .get(le),
                                    Base64.DEFAULT));
                }
                if (!pref.contains(le + "_SERVICE")) {
                    // The UUID maps are keyed by name plus suffix, e.g. "PTT-Z_SERVICE", while
                    // press and release maps use the bare name.
                    editor.putString(
                            le
                                    + "_SERVICE",
                            LEvalues.getServiceIds()
                                    .get(le
                                            + "_SERVICE"));
                }
                if (!pref.contains(le + "_CHARACTERISTIC")) {
                    editor.putString(le
                                    + "_CHARACTERISTIC",
                            LEvalues.getCharacterisiticIds()
                                    .get(le
                                            + "_CHARACTERISTIC"));
                }
                if (!pref.contains(le + "_DESCRIPTOR")) {
                    editor.putString(
                            le
                                    + "_DESCRIPTOR",
                            LEvalues.getDescriptorIds()
                                    .get(le
                                            + "_DESCRIPTOR"));
                }
                // Set inside the loop, so with no LE names the flag stays false and this block
                // runs again on the next call.
                editor.putBoolean(
                        "DEFAULT_LE_DEVICES_INITIATED",
                        true);
            }

        }
        // finally commit all changes to the store
        editor.commit();
    }

    public void setFragment(FragmentSettingsApplication fragment) {
        mFragment = fragment;
    }
}
