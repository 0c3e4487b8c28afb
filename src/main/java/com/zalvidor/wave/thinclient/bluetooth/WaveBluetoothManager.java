/*
 * Connects a push-to-talk Bluetooth accessory and turns the bytes it sends into button press and
 * release calls on the session. Classic devices connect through SavoxPTTService or an RFCOMM
 * socket, and low-energy devices connect over GATT. Callers pick a device with setBluetoothDevice
 * or setLowEnergyDevice, which store it and then start the matching connect path. Data from the
 * service handler, the ConnectedThread read loop and GATT notifications all pass through
 * verifyReceivedPressData, verifyReceivedReleaseData and onBluetoothButtonPress. In learning mode
 * the read loop instead stores the first packets as press and release values and records the
 * device name as supported. Failures and disconnects lead to stopAllWaveBluetoothRelatedFunction,
 * called here or through the session, which releases the socket, service, SCO audio and GATT and
 * clears the stored PTT device preferences.
 */
package com.zalvidor.wave.thinclient.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zalvidor.wave.thinclient.analytics.AnalyticsHelper;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.SavoxPTTService;
import com.zalvidor.wave.thinclient.session.WaveBluetoothReceiver;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Main Class for all Bluetooth related functionalities
 */
public class WaveBluetoothManager {

    /** Low energy device mode */
    private static final int MODE_LE = 1;

    /** Regular device mode */
    private static final int MODE_REGULAR = 0;

    /** Log tag */
    private static final String TAG = WtcLog.TAG(WaveBluetoothManager.class);

    /** Serial port profile UUID used for MSI devices */
    protected static final UUID MSI_UUID_INSECURE = UUID
            .fromString("00001101-0000-1000-8000-00805f9b34fb");

    /** OCW_HEADSET_TPP Bluetooth device name */
    private static final String MSI_OCW_HEADSET_DEVICE_NAME = "OCW_HEADSET_TPP";

    /** OCW_RSM_TPP Bluetooth device name */
    private static final String MSI_OCW_RSM_DEVICE_NAME = "OCW_RSM_TPP";

    /** FastPTT_TPP Bluetooth device name */
    private static final String MSI_FastPTT_DEVICE_NAME = "FastPTT_TPP+1";

    /** Delay time between bluetooth connections */
    private static final int OCW_MSI_CONNECT_DELAY_MS = 3000;
    
    /** Bluetooth device names */
    private static final String[] MSI_DEVICE_NAMES = new String[] {MSI_OCW_RSM_DEVICE_NAME, MSI_OCW_HEADSET_DEVICE_NAME, MSI_FastPTT_DEVICE_NAME};

    /** Wave bluetooth receiver */
    private WaveBluetoothReceiver mBluetoothReceiver;

    /** SavoxPTTService, handles Savox bluetooth connect */
    private SavoxPTTService service;

    /** Bluetooth handler */
    private Handler mSavoxHandler;

    /** Bluetooth LE Gatt object */
    private BluetoothGatt mBluetoothGatt;

    /** Flag indicating of bluetooth has initiated */
    private boolean mBluetoothStarted;
    
    /** Wave session controller object */
    private WaveSessionController mSession;

    /** Audio manager */
    private AudioManager mAudioManager;

    /** Application context */
    private Context mContext;

    /** Thread reading data from the connected bluetooth device */
    private ConnectedThread mConnectedThread;

    /** Button interpreter callbacks object */
    private ButtonEventInterpreter.ButtonInterpreterCallbacks mButtonInterpreterListener;

    /** Analytics helper object */
    private AnalyticsHelper mAnalytics;

    /** Bluetooth device that is current being learned */
    private BluetoothDevice deviceToLearn;

    /** Wave bluetooth device */
    private WaveBluetoothDevice mCurrentBtDevice;

    /** Bluetooth low energy device */
    private WaveLowEnergyDevice mCurrentLeDevice;
    
    /** Shared mPreferences object */
    private WSDKPreferences mPreferences;
    
    /** Flag indication of a bluetooth device is attempting to be learned */
    private boolean mLearning;

    /** Shared mEditor object */
    private SharedPreferences.Editor mEditor;

    /** Flag that represents if press was written to mEditor */
    private boolean pressWritten;

    /**
     * Constructor for the Wave bluetooth manager
     * 
     * @param session Wave session controller
     * @param paramLearning Flag indication of a bluetooth device is attempting to
     * be learned
     */
    public WaveBluetoothManager(WaveSessionController session, boolean paramLearning) {
        // The session is both the controller and the button listener, so press and release events
        // go back to it through onButtonPress and onButtonRelease.
        mSession = session;
        mButtonInterpreterListener = session;
        mAudioManager = mSession.getAudioManager();
        mContext = mSession.getContext();
        mAnalytics = mSession.getAnalytics();
        mPreferences = mSession.getPreferences();
        // connectDevice and a successful GATT service discovery set this flag to true, and
        // stopAllWaveBluetoothRelatedFunction clears it.
        mBluetoothStarted = false;
        // Learning mode is fixed for this manager's lifetime; it decides whether ConnectedThread
        // treats incoming bytes as button events or as values to store.
        mLearning = paramLearning;
        // The editor writes to the "pref_file_app" private preferences file, where learning stores
        // the press and release values keyed by device name.
        SharedPreferences sharedPreferences = WSDKPreferences.getPrivatePreferences(mSession.getContext(),
        "pref_file_app");
        mEditor = sharedPreferences.edit();
        // pressWritten tracks which learned packet comes next: false means the next read is stored
        // as the press value.
        pressWritten = false;
    }

    /** Handles all bluetooth messages */
    @SuppressLint("HandlerLeak")
    public void connectDevice() {
        // Handler() with no Looper argument binds to the calling thread's Looper, so connectDevice
        // must run on a thread that has one; SavoxPTTService posts its state changes and data
        // here.
        mSavoxHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch(msg.what) {
                    // connection state change
                    case SavoxPTTService.MESSAGE_STATE_CHANGE:
                        switch(msg.arg1) {
                            // connected
                            case SavoxPTTService.STATE_CONNECTED:
                                // This branch needs mCurrentBtDevice set, which setBluetoothDevice
                                // does before calling connectDevice; audio is routed to SCO before
                                // the connected dialog is shown.
                                mAnalytics.sendBluetoothEnabled();
                                mAnalytics.sendBluetoothDevice(mCurrentBtDevice.getRawDevice().getName());
                                handleBluetoothAudio();
                                mSession.sendMessage(Messages.BLUETOOTH_SHOW_CONNECTED_DIALOG,0,0,
                                mCurrentBtDevice.getRawDevice());
                            break;

                            // connecting
                            case SavoxPTTService.STATE_CONNECTING:
                                WtcLog.info(TAG, "Currently trying to connect to Savox");
                                mSession.sendEmptyMessage(Messages.BLUETOOTH_SHOW_ATTEMPT_CONNECTING_DIALOG);
                            break;

                            // no connection
                            case SavoxPTTService.STATE_NONE:
                                // The null checks let this branch run after the device has already
                                // been cleared by an earlier teardown, still logging the
                                // disconnect.
                                if (mCurrentBtDevice != null && mCurrentBtDevice.getRawDevice() != null) {
                                    WtcLog.info(TAG, "Disconnected from Savox "
                                    + mCurrentBtDevice.getRawDevice().getAddress());
                                    mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG,0,0,
                                    mCurrentBtDevice.getRawDevice());
                                } else {
                                    WtcLog.info(TAG, "Disconnected from Savox");
                                }

                                mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                                // This uses this class's own teardown, which stops the service and
                                // clears the device, and only then shows the disconnect toast and
                                // notification.
                                stopAllWaveBluetoothRelatedFunction();
                                notifyUserBluetoothIsDisconnected();
                            break;
                        }
                    break;

                    // toast
                    case 5:
                        // For code 5 only the short toast is shown; no teardown or dialog follows.
                        Toast.makeText(mContext, mSession.getPlatformManager().getStringFromUiPackage("settings_bluetooth_disconnected"), Toast.LENGTH_SHORT).show();
                    break;

                    // data read
                    case SavoxPTTService.MESSAGE_READ:
                        // The service delivers the raw bytes in msg.obj, and they must equal the
                        // device's stored press or release values exactly; any other packet is
                        // only logged.
                        byte[] readBuf = (byte[]) msg.obj;
                        Log.wtf("data", Arrays.toString(readBuf));
                        if (verifyReceivedPressData(readBuf)) {
                            onBluetoothButtonPress(true);
                        } else if (verifyReceivedReleaseData(readBuf)) {
                            onBluetoothButtonPress(false);
                        }
                    break;

                    // disconnected
                    case 6:
                        if (mCurrentBtDevice != null && mCurrentBtDevice.getRawDevice() != null) {
                            WtcLog.info(TAG, "Disconnected from Savox "
                            + mCurrentBtDevice.getRawDevice().getAddress());
                            // A push-to-talk release is forced so that a transmission started by
                            // the accessory does not stay keyed after the link drops.
                            mSession.getPushToTalkManager().buttonPress(false);
                            mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG,0,0,
                            mCurrentBtDevice.getRawDevice());
                        } else {
                            WtcLog.info(TAG, "Disconnected from Savox");
                        }

                        mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                        // Teardown here goes through the session's
                        // stopAllWaveBluetoothRelatedFunction rather than this class's method, and
                        // no disconnect toast is shown.
                        mSession.stopAllWaveBluetoothRelatedFunction();
                    break;

                    // connection lost
                    case SavoxPTTService.MESSAGE_CONNECTION_LOST:
                        // This case is handled like code 6, with the user notification added at
                        // the end.
                        if (mCurrentBtDevice != null && mCurrentBtDevice.getRawDevice() != null) {
                            WtcLog.info(TAG, "Lost connection of Savox "
                            + mCurrentBtDevice.getRawDevice().getAddress());
                            mSession.getPushToTalkManager().buttonPress(false);
                            mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG,0,0,
                            mCurrentBtDevice.getRawDevice());
                        } else {
                            WtcLog.info(TAG, "Lost connection of Savox");
                        }

                        mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                        mSession.stopAllWaveBluetoothRelatedFunction();
                        notifyUserBluetoothIsDisconnected();
                    break;
                }
            }
        };

        // The adapter is only passed on, and registerReceiversAndConnect uses it just for logging.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The service must exist before registerReceiversAndConnect runs, because its branch for
        // this device type calls service.connect.
        service = new SavoxPTTService(mContext, mSavoxHandler);
        mBluetoothStarted = true;
        registerReceiversAndConnect(mBtAdapter);
    }
    
    /**
     * Bluetooth connect for low energy devices
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectLeDevice() {
        // Below API 18 this method does nothing, since connectGatt is not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // autoConnect is true, so the platform connects whenever the device becomes available
            // instead of making one direct attempt; mCurrentLeDevice must already be set because
            // every callback reads it.
            mBluetoothGatt = mCurrentLeDevice.getRawDevice().connectGatt(mContext, true, new BluetoothGattCallback() {
            
                private static final String milicomServiceId = "2320AE58-8394-4652-95F7-0A872AC0958F";
                private static final String milicomDirectConnect = "481DE929-8D4C-4D9E-A574-772A73E63977";
                private static final String milicomCharacteristicId = "A0547DEC-3B67-4D22-980D-48B700801DC5";
                private static final String pttzDescriptorId = "00002902-0000-1000-8000-00805f9b34fb";
                // wasConnected separates an attempt that never connected, which shows the failure
                // dialog, from a drop after a working link, which triggers full teardown.
                private boolean wasConnected = false;
                // Descriptor writes wait here for their turn; the GATT client accepts one
                // outstanding operation at a time, so the writes are chained through
                // onDescriptorWrite.
                private final Queue<BluetoothGattDescriptor> pendingDescriptorWrites = new LinkedList<BluetoothGattDescriptor>();
            
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mAnalytics.sendBluetoothEnabled();
                        mAnalytics.sendBluetoothDevice(mCurrentLeDevice.getName());
                    
                        WtcLog.info(TAG, "BTLE Connected : " +  mCurrentLeDevice.getRawDevice().getAddress());
                        // registerReceiversAndConnect acts only when a classic device is also set;
                        // with only an LE device it just logs.
                        registerReceiversAndConnect(BluetoothAdapter.getDefaultAdapter());
                        wasConnected = true;
                        // The discovery result arrives in onServicesDiscovered, which sets up
                        // notifications for the button data.
                        gatt.discoverServices();
                        mSession.sendMessage(Messages.BLUETOOTH_SHOW_CONNECTED_DIALOG,0,0,
                        mCurrentLeDevice.getRawDevice());
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        WtcLog.info(TAG, "BTLE Connecting : " + mCurrentLeDevice.getRawDevice().getAddress());
                        mSession.sendEmptyMessage(Messages.BLUETOOTH_SHOW_ATTEMPT_CONNECTING_DIALOG);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        WtcLog.info(TAG, "BTLE Disconnected : " + mCurrentLeDevice.getRawDevice().getAddress());
                        // The GATT object is closed and dropped on every disconnect, so
                        // reconnecting needs a new connectLeDevice call.
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    
                        if (!wasConnected) {
                            mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG,0,0,
                            mCurrentLeDevice.getRawDevice());
                        } else {
                            // The flag is reset so that a later failed attempt in the same
                            // callback object shows the failure dialog again.
                            wasConnected = false;
                            mSession.stopAllWaveBluetoothRelatedFunction();
                        }
                    }
                }
            
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    gatt.getServices();
                    // Clearing the queue first keeps descriptors from an earlier discovery out of
                    // this round.
                    pendingDescriptorWrites.clear();

                    UUID serviceID = mCurrentLeDevice.getServiceId();
                    try {
                        BluetoothGattService service = mBluetoothGatt.getService(serviceID);
                        // Without a configured characteristic id, every notifying characteristic
                        // of the service is subscribed; with one, only that characteristic is.
                        if (mCurrentLeDevice.getCharacterisiticId() == null) {
                            WtcLog.info(TAG, "mCurrentDevice.getCharacteristicID() == null");
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                            for (BluetoothGattCharacteristic charac : characteristics) {
                                // Every characteristic that has PROPERTY_NOTIFY set, alone or
                                // combined with other properties, is subscribed.
                                if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    // setCharacteristicNotification enables local delivery to
                                    // onCharacteristicChanged, and the descriptor write that
                                    // follows asks the device to send notifications. For example,
                                    // properties 0x12 (READ 0x02 | NOTIFY 0x10) give 0x12 & 0x10 =
                                    // 0x10, so the characteristic is subscribed, while 0x02 alone
                                    // gives 0 and is skipped.
                                    mBluetoothGatt.setCharacteristicNotification(charac, true);
                                    // If a characteristic lacks the configured descriptor,
                                    // getDescriptor returns null, and the resulting exception
                                    // lands in the catch below as a failed connection.
                                    BluetoothGattDescriptor descriptor = charac.getDescriptor(mCurrentLeDevice.getDescriptorId());
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    pendingDescriptorWrites.add(descriptor);
                                }
                            }
                            // Only the first write is issued here, and onDescriptorWrite issues
                            // each following one. An empty queue means no characteristic had
                            // NOTIFY set, and nothing is written.
                            BluetoothGattDescriptor firstDescriptor = pendingDescriptorWrites.poll();
                            if (firstDescriptor != null) {
                                mBluetoothGatt.writeDescriptor(firstDescriptor);
                            }
                        } else {
                            WtcLog.info(TAG, "mCurrentDevice.getCharacteristicID() != null");
                            // A missing service or characteristic makes these lookups return null,
                            // and the resulting exception is handled by the catch block.
                            BluetoothGattCharacteristic characteristics = service.getCharacteristic(mCurrentLeDevice.getCharacterisiticId());
                            BluetoothGattDescriptor buttonPress = characteristics.getDescriptor(mCurrentLeDevice.getDescriptorId());
                            buttonPress.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(buttonPress);
                        }

                        // Bluetooth is marked as started only after the subscriptions were
                        // requested without an exception.
                        mBluetoothStarted = true;
                    } catch (Exception e) {
                        WtcLog.info(TAG, "Service Not Found: "
                        + "Exception e=" + e.toString());
                        // Any exception during subscription shows the failure dialog, removes the
                        // summary and tears down through the session.
                        mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG,0,0,
                        mCurrentLeDevice.getRawDevice());
                        mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                        mSession.stopAllWaveBluetoothRelatedFunction();
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // This runs after each descriptor write completes, whatever its status; poll
                    // takes the next queued descriptor, and null ends the chain.
                    BluetoothGattDescriptor nextDescriptor = pendingDescriptorWrites.poll();
                    if (nextDescriptor != null) {
                        gatt.writeDescriptor(nextDescriptor);
                    }
                }
            
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    WtcLog.info(TAG, "BTLE Characteristic Read: " + Arrays.toString(characteristic.getValue()) + " status: " + status);
                    // Each completed read at once requests another read of the direct-connect
                    // characteristic in the fixed service, so reads keep repeating once one has
                    // completed.
                    mBluetoothGatt.readCharacteristic(mBluetoothGatt.getService(UUID
                                    .fromString(milicomServiceId)).getCharacteristic(UUID
                                            .fromString(milicomDirectConnect)));
                }
            
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    WtcLog.info(TAG, "BTLE Characteristic Write: " + Arrays.toString(characteristic.getValue()) + " status: " + status);
                
                    // Only devices whose name contains either substring get the follow-up
                    // subscription to the event characteristic in the written characteristic's
                    // service.
                    if (mCurrentLeDevice.getName().contains("Milicom")
                            || mCurrentLeDevice.getName().contains("Blu")) {
                    
                        BluetoothGattCharacteristic eventHandle = characteristic.getService()
                        .getCharacteristic(UUID.fromString(milicomCharacteristicId));
                    
                        BluetoothGattDescriptor descriptor = eventHandle.getDescriptor(UUID.fromString(pttzDescriptorId));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    
                        // The remote descriptor write turns on notifications on the device, and
                        // setCharacteristicNotification turns on their local delivery to
                        // onCharacteristicChanged.
                        mBluetoothGatt.writeDescriptor(descriptor);
                        mBluetoothGatt.setCharacteristicNotification(eventHandle, true);
                    }
                }
            
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    WtcLog.info(TAG, "BTLE Characteristic Changed: " + "Value=" + Arrays.toString(characteristic.getValue()));
                
                    // Notifications go through the same exact-match check as classic data; values
                    // that match neither press nor release are only logged.
                    if (verifyReceivedPressData(characteristic.getValue())) {
                        onBluetoothButtonPress(true);
                    }  else if (verifyReceivedReleaseData(characteristic.getValue())) {
                        onBluetoothButtonPress(false);
                    }
                }
            });
        }
    }
    
    /**
     * Assigns low energy device for bluetooth connect
     * 
     * @param leDevice low energy device
     */
    public void setLowEnergyDevice(WaveLowEnergyDevice leDevice) {
        WtcLog.info(TAG, "setLowEnergyDevice(leDevice=" + leDevice + ")");
        // The device is stored before connectLeDevice because the GATT callbacks read it.
        mCurrentLeDevice = leDevice;
        connectLeDevice();
    }

    /**
     * Assigns bluetooth device for bluetooth connect
     * 
     * @param regDevice bluetooth device
     */
    public void setBluetoothDevice(WaveBluetoothDevice regDevice) {
        WtcLog.info(TAG, "setBluetoothDevice(regDevice=" + regDevice + ")");
        // The device is stored before connectDevice because the handler and
        // registerReceiversAndConnect read mCurrentBtDevice.
        mCurrentBtDevice = regDevice;
        connectDevice();
    }

    /**
     * Handles all button press actions
     * 
     * @param talk Flag indicating if button was released or pressed
     */
    public void onBluetoothButtonPress(boolean talk) {
        // When PTT over Bluetooth is disabled in preferences, a button packet tears the whole
        // Bluetooth setup down instead of keying, and the preference stays disabled.
        if (mPreferences.getUseBluetoothPttEnabled()) {
            if (talk) {
                WtcLog.info(TAG, "onBluetoothButtonPress(true)");

                // start bluetooth audio if SCO is not on yet
                if ((mCurrentBtDevice != null || mCurrentLeDevice != null)
                        && mSession.getBluetoothHeadsetConnected() && !mAudioManager.isBluetoothScoOn()) {
                    // SCO audio is started on a press only when a device is set, the session
                    // reports a headset connected and SCO is still off, so repeated presses do not
                    // restart it.
                    handleBluetoothAudio();
                }
                // Button index 0 is passed for both press and release.
                mButtonInterpreterListener.onButtonPress(0);
            } else {
                WtcLog.info(TAG, "onBluetoothButtonPress(false)");
                mButtonInterpreterListener.onButtonRelease(0);
            }
        } else {
            WtcLog.error(TAG,
            "Bluetooth device attempted to PTT but mPreferences.getUseBluetoothPttEnabled() == false");
            stopAllWaveBluetoothRelatedFunction();
        }
    }

    /**
     * Connects to the current bluetooth device
     * 
     * @param mBtAdapter
     */
    public void registerReceiversAndConnect(BluetoothAdapter mBtAdapter) {
        WtcLog.info(TAG, "registerReceiversAndConnect(adapter=" + mBtAdapter + ")");

        // Classic devices of Savox type use SavoxPTTService, which needs connectDevice to have
        // created the service. Other classic devices connect on a new ConnectThread, and with no
        // classic device nothing happens.
        if (mCurrentBtDevice != null && mCurrentBtDevice.isSavoxType()) {
            WtcLog.info(TAG, "mCurrentBTDevice.isSavoxType()=true");
            service.connect(mCurrentBtDevice.getRawDevice());
        } else if (mCurrentBtDevice != null) {
            WtcLog.info(TAG, "mCurrentBTDevice.isSavoxType()=false");
            try {
                // Connect failures inside the thread are handled by ConnectThread itself; this
                // catch only covers creating and starting it.
                ConnectThread cThread = new ConnectThread(mCurrentBtDevice
                .getRawDevice());
                cThread.start();
            } catch (Exception e) {
                WtcLog.info(TAG, "ConnectThread.run() Exception e = "
                + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles successful connection to bluetooth 
     * 
     * @param mmSocket ConnectThread's mmSocket object
     */
    public void connectSuccess(BluetoothSocket mmSocket) {
        WtcLog.info(TAG, "connectSuccess(socket=" + mmSocket + ")");
        WtcLog.info(TAG, "sendMessage(BLUETOOTH_CONNECTION_SUCCESS)");
        WtcLog.info(TAG, "mConnectedThread = new ConnectedThread(socket).run()");
        // In learning mode the analytics name comes from deviceToLearn; otherwise mCurrentBtDevice
        // must be set.
        if (mLearning) {
            mSession.sendMessage(Messages.BLUETOOTH_CONNECTION_SUCCESS, 0, 0, null);
            mAnalytics.sendBluetoothDevice(deviceToLearn.getName());
        } else {
            mAnalytics.sendBluetoothDevice(mCurrentBtDevice.getRawDevice().getName());
        }

        mConnectedThread = new ConnectedThread(mmSocket);
        // run() is called directly, so the read loop runs on the calling ConnectThread, and
        // connectSuccess returns only after the loop ends.
        mConnectedThread.run();
    }

    /**
     * Verifies if the received data was a press
     * 
     * @param buffer receive data
     * 
     * @return True if data matches the bluetooth press values, false otherwise
     */
    private boolean verifyReceivedPressData(byte[] buffer) {
        WtcLog.info(TAG, "verifyReceivedPressData(buffer=" + buffer + ")");
        WtcLog.info(TAG, "verifyReceivedPressData(): mCurrentBTDevice=" + mCurrentBtDevice);

        // A classic device takes precedence, and the LE device is checked only when no classic
        // device is set; with neither set nothing matches. Arrays.equals needs the same length and
        // bytes, so the 1024-byte read buffer matches only a stored value of 1024 bytes.
        if (mCurrentBtDevice != null) {
            return Arrays.equals(mCurrentBtDevice.getPressValues(), buffer);
        } else if (mCurrentLeDevice != null) {
            return Arrays.equals(mCurrentLeDevice.getPressValue(), buffer);
        } else {
            return false;
        }
    }
    
    /**
     * Verifies if the received data was a release. 
     * 
     * @param buffer receive data
     * 
     * @return True if data matches the bluetooth release values, false otherwise
     */
    private boolean verifyReceivedReleaseData(byte[] buffer) {
        WtcLog.info(TAG, "verifyReceivedReleaseData(buffer=" + buffer + ")");
        WtcLog.info(TAG, "verifyReceivedPressData(): mCurrentBTDevice=" + mCurrentBtDevice);

        // This uses the same precedence and exact comparison as verifyReceivedPressData, against
        // the release values.
        if (mCurrentBtDevice != null) {
            return Arrays.equals(mCurrentBtDevice.getReleaseValues(), buffer);
        } else if (mCurrentLeDevice != null) {
            return Arrays.equals(mCurrentLeDevice.getReleaseValue(), buffer);
        } else {
            return false;
        }
    }

    /**
     * Stops the bluetooth connect, verifies audio integrity, and removes all
     * bluetooth related preferences
     */
    public void stopAllWaveBluetoothRelatedFunction() {
        WtcLog.info(TAG, "stopAllWaveBluetoothRelatedFunction()");
        WtcLog.info(TAG, "mBluetoothStarted=" + mBluetoothStarted);

        // The flag is cleared first, so it shows the stopped state even if a later step throws.
        mBluetoothStarted = false;

        // Classic-device resources are released only when a classic device is set, while the GATT
        // and preference steps below run on every call; a second call finds the fields null and
        // only clears the preferences again.
        if (mCurrentBtDevice != null) {
            WtcLog.info(TAG, "mCurrentBTDevice != null");
            if (mBluetoothReceiver != null) {
                mContext.unregisterReceiver(mBluetoothReceiver);
            }

            if (mConnectedThread != null) {
                // Closing the socket makes a blocked read in ConnectedThread fail, which ends its
                // loop.
                mConnectedThread.cancel();
            }

            // SCO is stopped before the service is stopped and before the session re-checks audio
            // through verifyAudioIntegrity.
            mAudioManager.stopBluetoothSco();
            mSavoxHandler = null;
            if (service != null) {
                service.stop();
                service = null;
            }

            mBluetoothReceiver = null;
            mConnectedThread = null;
            mSession.verifyAudioIntegrity();
            mCurrentBtDevice = null;
        }

        if (mCurrentLeDevice != null) {
            mCurrentLeDevice = null;
        }

        // The GATT object is closed whichever device type was active.
        if (mBluetoothGatt != null) {
            WtcLog.info(TAG, "mBluetoothGatt != null, mBluetoothGatt.close(), mBluetoothGatt = null");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // With the stored device and the enable flag cleared, later button packets reaching
        // onBluetoothButtonPress are refused until the preference is set again.
        mPreferences.setBluetoothPttDevice(null);
        mPreferences.setBluetoothPttDeviceAddress(null);
        mPreferences.setUseBluetoothPttEnabled(false);
    }

    /**
     * Gets the current bluetooth device that is connected to the application
     * 
     * @return Current bluetooth device connected
     */
    public WaveBluetoothDevice getBtDevice() {
        WtcLog.info(TAG, "getBtDevice()");
        return mCurrentBtDevice;
    }

    /**
     * ConnectThread to test a new bluetooth device
     */
    private void testNewDevice() {
        WtcLog.info(TAG, "testNewDevice()");
        // The learning connection uses deviceToLearn, not mCurrentBtDevice; on success,
        // connectSuccess and ConnectedThread switch to learning behaviour through mLearning.
        ConnectThread testThread = new ConnectThread(deviceToLearn);
        testThread.start();
    }

    /** Assigns bluetooth device for learning and starts the learning process */
    public void setDeviceToLearn(BluetoothDevice dev) {
        WtcLog.info(TAG, "setDeviceToLearn()");
        deviceToLearn = dev;
        // Message code 813 is sent to the session before the test connection starts.
        mSession.sendMessage(
        813, 0, 0, null);
        testNewDevice();
    }

    /** Adds the learned device to the supported bluetooth devices */
    private void writeDevice() {
        WtcLog.info(TAG, "writeDevice()");
        // cancelWithoutWarning closes the socket with error reporting turned off, so the read
        // failure this causes in the loop is not reported as a disconnect.
        mConnectedThread.cancelWithoutWarning();
        Set<String> supportedDevices = mPreferences.getSupportedBluetoothDevices();
        // The name is added to the set read from preferences and written back, and verifyWrite
        // then reads it back to pick the result message.
        supportedDevices.add(deviceToLearn.getName());
        mPreferences.setSupportedBluetoothDevices(supportedDevices);
        verifyWrite();
        WtcLog.info(TAG, "Learned device values written");
    }

    /** Verify that the learned device was written */
    private void verifyWrite() {
        WtcLog.info(TAG, "verifyWrite()");
        // The result depends only on whether the name is now in the stored set; the press and
        // release keys are not re-checked here.
        if (mPreferences.getSupportedBluetoothDevices().contains(deviceToLearn.getName())) {
            WtcLog.info(TAG, "sendMessage(BLUETOOTH_DEVICE_LEARNED)");
            mSession.sendMessage(Messages.BLUETOOTH_DEVICE_LEARNED, 0, 0, null);
        } else {
            WtcLog.info(TAG, "sendMessage(BLUETOOTH_DEVICE_NOT_LEARNED)");
            mSession.sendMessage( Messages.BLUETOOTH_DEVICE_NOT_LEARNED, 0, 0, null);
        }
    }

    /**
     * Gets the current bluetooth device
     * 
     * @return Bluetooth device
     */
    public BluetoothDevice getRawDevice() {
        // At least one device must be set, and a classic device wins when both are.
        return (mCurrentBtDevice != null ? mCurrentBtDevice.getRawDevice(): mCurrentLeDevice.getRawDevice());
    }
    
    /** Notifies user that bluetooth device is disconnected */
    public void notifyUserBluetoothIsDisconnected() {
        // The Toast needs a Looper on the calling thread, which is why ConnectThread prepares one
        // before it can reach this method.
        Toast.makeText(mContext, mSession.getPlatformManager().getStringFromUiPackage("settings_bluetooth_disconnected"),
                Toast.LENGTH_LONG).show();
        mSession.getPlatformManager().showNotification(WaveSessionController.Notifications.BLUETOOTH_DISCONNECT,
        mSession.getPlatformManager().getStringFromUiPackage("settings_bluetooth_disconnected"));

        // A disconnect while learning also reports that the device was not learned.
        if (mLearning) {
            mSession.sendMessage( Messages.BLUETOOTH_DEVICE_NOT_LEARNED, 0, 0, null);
        }
    }

    /**
     * Handles any exception that occurs with bluetooth by stopping bluetooth
     * and notifies user that bluetooth is disconnected
     * 
     * @param e Bluetooth related exception
     */
    private void handleBluetoothException(Exception e) {
        e.printStackTrace();
        // This reports the failure, removes the summary, tears down through the session and then
        // notifies the user; ConnectThread and ConnectedThread call it on their own threads.
        mSession.sendMessage(Messages.BLUETOOTH_CONNECTION_FAIL, 0, 0, null);
        mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
        mSession.stopAllWaveBluetoothRelatedFunction();
        notifyUserBluetoothIsDisconnected();
    }

    /** Assigns bluetooth has started flag */
    public void setBluetoothStarted(boolean bluetoothStarted) {
        // Only the flag changes here; no connection is started or stopped.
        mBluetoothStarted = bluetoothStarted;
    }

    /**
     * Gets the flag of learning process
     * 
     * @return Flag if bluetooth is being learned
     */
    public boolean getIsLearning() {
        return mLearning;
    }

    /**
     * Assign's the audio manager properties for bluetooth audio
     * 
     */
    public void handleBluetoothAudio() {
        // Speakerphone is turned off before audio moves to the headset. The matched manufacturer
        // on KitKat or earlier gets MODE_IN_CALL, and every other case gets MODE_IN_COMMUNICATION.
        mAudioManager.setSpeakerphoneOn(false);
        if (Build.MANUFACTURER.equalsIgnoreCase("Sonimtech") && 
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            WtcLog.info(TAG, "mAudioManager.setSpeakerphoneOn(false).setMode(AudioManager.MODE_IN_CALL).startBluetoothSco()");
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            WtcLog.info(TAG, "mAudioManager.setSpeakerphoneOn(false).setMode(AudioManager.MODE_IN_COMMUNICATION).startBluetoothSco()");
        }
        // SCO is started last, once the mode is set.
        mAudioManager.startBluetoothSco();
    }

    
    /**
     * Returns if a given device name belongs to a MSI bluetooth device
     *  
     * @param deviceName
     * @return True if the name is one of the MSI device names, false otherwise
     */
    private static boolean isMSIBluetoothDevice(String deviceName) {
        Log.d(TAG, "isMSIBluetoothDevice() Checking if MSI Bluetooth device");

        // Matching is exact and case-sensitive: "OCW_RSM_TPP" matches, but "ocw_rsm_tpp" or
        // "OCW_RSM_TPP 2" do not; a null name returns false.
        if ( deviceName != null ) {
			for (String msiDeviceName : MSI_DEVICE_NAMES) {
				if (msiDeviceName.equals(deviceName)) {
					return true;
				}
			}
		}
        return false;
    }

    /**
     * Device connect thread
     */
    private class ConnectThread extends Thread {
        /**
         * The socket is null when socket creation failed, and run then returns at once.
         */
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = "Insecure";
            try {
                // Listed MSI names use the serial port UUID, and any other device uses the first
                // UUID it advertises.
                if (isMSIBluetoothDevice(mmDevice.getName()) ) {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(MSI_UUID_INSECURE);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(mmDevice.getUuids()[0].getUuid());
                }

            } catch (IOException e) {
                WtcLog.warn(TAG, "Failed to connect createInsecureRfcommSocketToServiceRecord in ConnectThread constructor");
                // The exception is reported here and the socket stays null, so run does nothing.
                handleBluetoothException(e);
            }

            mmSocket = tmp;
        }

        public void run() {
            if (mmSocket == null) {
                return;
            }
            mSession.sendMessage(Messages.BLUETOOTH_SHOW_ATTEMPT_CONNECTING_DIALOG,0,0,null);
            setName("ConnectThread" + mSocketType);
            // A Looper is prepared for this thread because code reached from here, such as the
            // Toast in notifyUserBluetoothIsDisconnected, needs one.
            Looper.prepare();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
                Log.wtf("connection", "connected");
                // connectSuccess runs the read loop on this thread, so the cancel() below closes
                // the socket only after reading has stopped.
                connectSuccess(mmSocket);

                cancel();
            } catch (IOException e) {
                WtcLog.warn(TAG, "mmSocket.connect() failed in ConnectThread.run()");
                
                // MSI devices get one more attempt after a delay instead of failing at once; other
                // devices report the error and close the socket.
                if (isMSIBluetoothDevice(mmDevice.getName())) {
                    WtcLog.info(TAG, "MSI bluetooth device detected. Setting delay for reconnect reattempt");
                    attemptOCWRSMDelayedReconnect();
                } else {
                    handleBluetoothException(e);
                    // Close the socket
                    try {
                        mmSocket.close();
                    } catch (IOException e2) {
                        
                    }
                    cancel();
                }
            }
        }

        /** Attempt to reconnect to RSM device */
        private void attemptOCWRSMDelayedReconnect() {
            try {
                try {
                    // This waits OCW_MSI_CONNECT_DELAY_MS, 3000 ms, before the single retry; an
                    // interrupt only cuts the wait short, and the retry still happens.
                    Thread.sleep(OCW_MSI_CONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WtcLog.info(TAG, "Attempting delay to connect to mmSocket for ConnectThread ("
                + MSI_OCW_RSM_DEVICE_NAME + ")");
                mmSocket.connect();
                WtcLog.info(TAG, "mmSocket for ConnectThread ("
                + MSI_OCW_RSM_DEVICE_NAME + ") is connected");
                // As on the first attempt, connectSuccess blocks here until the read loop ends.
                connectSuccess(mmSocket);
            } 
            catch (IOException e) {
                e.printStackTrace();
                WtcLog.warn(TAG, "mmSocket.connect() failed in ConnectThread.attemptOCWRSMDelayedReconnect()");
                handleBluetoothException(e);
                // Close the socket
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    
                }
            }
            // cancel runs after both outcomes, and any error from closing the socket again is
            // ignored.
            cancel();
        }

        /**
         * Close errors are ignored; closing also aborts a connect that is blocked on another
         * thread.
         */
        public void cancel() {
            WtcLog.info(TAG, "ConnectThread.cancel() forConnecting: mmSocket.close()");
            try {
                mmSocket.close();
            } catch (IOException e) {
                // Left Blank
            }
        }
    }

    /**
     * Connected thread that reads the button data of the connected device;
     * while learning, it stores the received press and release values
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        /**
         * When this is false, a read failure is treated as an intended shutdown and not reported.
         */
        public boolean shouldWarnOnCancel;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            shouldWarnOnCancel = true;
            
            // Get the input stream, using a temp object because
            // the member stream is final
            try {
                // If the stream cannot be obtained, teardown happens here and mmInStream stays
                // null.
                tmpIn = socket.getInputStream();
                Log.wtf("string", "Stream Obtained");
            } catch (IOException e) {
                WtcLog.warn(TAG, "socket.getInputStream() failed in ConnectedThread constructor");
                mSession.sendMessage(Messages.BLUETOOTH_CONNECTION_FAIL, 0, 0, null);
                mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                mSession.stopAllWaveBluetoothRelatedFunction();
                notifyUserBluetoothIsDisconnected();
            }

            mmInStream = tmpIn;
        }

        public void run() {
            // One 1024-byte buffer is reused for every read, so a short read leaves the rest of
            // the buffer holding bytes from earlier reads.
            byte[] buffer = new byte[1024];
            
            // Outside learning, the connected dialog is shown and MSI devices get SCO audio set
            // up; this needs mCurrentBtDevice set.
            if (!mLearning) {
                mSession.sendMessage(Messages.BLUETOOTH_SHOW_CONNECTED_DIALOG,0,0,
                mCurrentBtDevice.getRawDevice());
                if (isMSIBluetoothDevice(mCurrentBtDevice.getRawDevice().getName()) ){
                    handleBluetoothAudio();
                }
            }

            try {
                while (true) {
                    // The count of bytes read is not kept, so the checks below work on the full
                    // buffer.
                    mmInStream.read(buffer);

                    if (!mLearning) {
                        if (verifyReceivedPressData(buffer)) {
                            onBluetoothButtonPress(true);
                        } else if (verifyReceivedReleaseData(buffer)) {
                            onBluetoothButtonPress(false);
                        }
                    } else if (!pressWritten) {
                        // In learning mode the first packet is stored as the press value and the
                        // next as the release value. Each is Base64-encoded from the whole buffer
                        // under "<name>_PRESS_VALUE" or "<name>_RELEASE_VALUE".
                        pressWritten = true;
                        mEditor.putString(deviceToLearn.getName() + "_PRESS_VALUE",
                            Base64.encodeToString(buffer, Base64.DEFAULT));
                    } else {
                        mEditor.putString(deviceToLearn.getName() + "_RELEASE_VALUE",
                            Base64.encodeToString(buffer, Base64.DEFAULT));
                        // commit writes both keys at once, before writeDevice closes the socket
                        // and records the device.
                        mEditor.commit();
                        writeDevice();
                    }
                }
            } catch (Exception e) {
                WtcLog.debug(TAG, "Unable to mmInStream.read(buffer) in ConnectedThread.run()");

                // Any exception, including the one caused by closing the socket, ends the loop;
                // only a close made through cancelWithoutWarning skips the error handling.
                if (shouldWarnOnCancel) {
                    handleBluetoothException(e);
                }
            }
        }

        /**
         * A plain close still lets the resulting read failure be reported through
         * handleBluetoothException.
         */
        public void cancel() {
            WtcLog.info(TAG, "ConnectThread.cancel() forReceiving: mmSocket.close()");
            try {
                mmSocket.close();
            } catch (IOException e) {
                // Left Blank
            }
        }
        
        public void cancelWithoutWarning() {
            WtcLog.info(TAG, "ConnectThread.cancelWithoutWarning() forReceiving: mmSocket.close()");
            // The flag is set before the close, so the failing read already sees it.
            shouldWarnOnCancel = false;
            try {
                mmSocket.close();
            } catch (IOException e) {
                // Left Blank
            }
        }
    }
}
