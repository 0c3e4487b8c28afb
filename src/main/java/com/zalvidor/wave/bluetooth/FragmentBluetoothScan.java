/*
 * Shows a dialog where the user switches the Bluetooth push-to-talk option on or off, sees paired
 * devices and newly discovered ones, and picks one to use. setSessionController must be called
 * before the view is built, because onCreateView reads preferences and context from the session
 * and attaches a handler so session messages reach handleMessage. A broadcast receiver registered
 * through the scanner feeds discovered devices and bond-state changes into two list adapters,
 * which share one set of addresses so that no device is listed twice. Choosing a device either
 * starts bonding under a 25-second timeout or hands the device to the session, and the session's
 * replies switch the dialog between its connecting, connected and failed views. Dismissal cancels
 * the timeout, unregisters the receiver and clears the stored device when the option is off.
 */
package com.zalvidor.wave.bluetooth;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvidor.wave.R;
import com.zalvidor.wave.settings.WAVEBluetoothDeviceItem;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.bluetooth.WaveBluetoothScanner;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class shows a DialogFragment that contains a list of Bluetooth Devices
 * and relevant UI component that the user could perform Bluetooth Scanning
 * and pairing.
 *
 * @category WAVE ThinClient
 */
public class FragmentBluetoothScan extends DialogFragment {

    /**
     * Milliseconds (25 s) between createBond and the failure message. It is cancelled on
     * BOND_BONDED, BOND_NONE, messages 804, 809 and 810, and dismissal.
     */
    private static final int CONNECTION_TIMEOUT_DURATION = 25000;

    /**
     * Log tag for most of the WtcLog calls in this class.
     */
    public static final String TAG = FragmentBluetoothScan.class.getSimpleName();
    public static final String KEY_BLUETOOTH_SCAN_SELECTED = "BluetoothScanDeviceSelected";

    //WAVE SESSION CONTROLLER
    private WaveSessionController      mSession;

    //BLUETOOTH RELATED ADAPTERS AND VARIABLES
    private ArrayList<WAVEBluetoothDeviceItem> mFoundAvailableDevicesList;
    /**
     * Backing list for mPairedResultAdapter, rebuilt from the adapter's bonded set by
     * loadPairedDevices after each clear.
     */
    ArrayList<WAVEBluetoothDeviceItem>         mBondedDevicesList;

    //UI COMPONENTS RELATED
    private ListView                         mScanResultListView;
    ListView                                 mBondedDevicesListView;
    BluetoothScanResultAdapter               mScanResultAdapter;
    BluetoothScanResultAdapter               mPairedResultAdapter;
    public Switch bluetoothEnabledSwitch;
    private Set<BluetoothDevice>             mBondedDevices;
    /**
     * Addresses already shown in either list; paired addresses go in first, so discovery never
     * repeats a paired device as a scanned one. Emptied by clearScanAndPairedData.
     */
    private Set<String>                      bluetoothDeviceAddresses;
    RelativeLayout                           mScanButtonBar;
    RelativeLayout                           mDismissButtonBar;
    ScrollView                               mDialogScrollView;
    /**
     * Set when the switch is turned off while a device was stored; handleMessage then ignores
     * failure messages during the 500 ms before the dialog closes itself.
     */
    private boolean                          isTurningOff;
    private View                             mLayout;
    /**
     * Name of the last device the user picked, possibly null; showFailedDialog replaces null with
     * a generic label and keeps that label here.
     */
    private String                           mDeviceName;

    //RECEIVER OBJECTS
    private BroadcastReceiver                mBluetoothReceiver;

    //OBJECT REFERENCE TO INTERFACES
    private WaveBluetoothScanner             mScanner;

    //PREFERENCES
    WSDKPreferences                          mPreferences;

    //HANDLER INSTANCES
    WtcWeakReferenceHandler<FragmentBluetoothScan> mBluetoothDialogHandler;

    /**
     * Posted by startBluetoothConnectionTimeoutHandler after createBond; if no bond result cancels
     * it first, it shows the failed view and stops all Bluetooth functions in the session.
     */
    private Runnable mBlueoothConnectionTimeoutRunnable;
    /**
     * Created in onCreateView on the thread building the view, so the timeout runnable runs there
     * too.
     */
    private Handler mBluetoothConnectionTimeoutHandler;

    /**
     * Fragments must keep a public no-argument constructor for the framework to recreate them; a
     * recreated instance has no session until setSessionController is called again, and
     * onCreateView throws without it.
     */
    public FragmentBluetoothScan() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is added, so this
        // comes before inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mLayout                  = inflater.inflate(R.layout.fragment_bluetooth_scan, container, false);

        //grab ui components
        mDialogScrollView      = (ScrollView) mLayout.findViewById(R.id.bluetoothfragment_btscan_dialog_scroll_container);
        mScanResultListView    = (ListView)  mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_scan_result_container);
        mBondedDevicesListView = (ListView)  mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_paired_result_container);
        bluetoothEnabledSwitch     = (Switch) mLayout.findViewById(R.id.bluetooth_enable_switch);

        //init preferences
        if (mSession != null) {
            mPreferences = mSession.getPreferences();
        }else{
            // Every later step reads preferences or context from the session, so the view cannot
            // be built without it.
            throw new IllegalStateException("No session controller or preferences present");
        }
        // The switch is set from the stored preference before its listener is attached below, so
        // this initial setChecked does not run the on or off logic.
        bluetoothEnabledSwitch.setChecked(mPreferences.getUseBluetoothPttEnabled());

        //init scan result adapter
        mFoundAvailableDevicesList = new ArrayList<>();
        // Both lists use the same row layout and share the preferences object; the fragment owns
        // the backing lists and adds to them directly, then notifies the adapter.
        mScanResultAdapter = new BluetoothScanResultAdapter(mSession.getContext(), R.layout.bluetooth_scan_result_row, mFoundAvailableDevicesList, mPreferences);
        mScanResultListView.setAdapter(mScanResultAdapter);

        //init paired devices adapter
        mBondedDevicesList = new ArrayList<>();
        mPairedResultAdapter = new BluetoothScanResultAdapter(mSession.getContext(), R.layout.bluetooth_scan_result_row, mBondedDevicesList, mPreferences);
        mBondedDevicesListView.setAdapter(mPairedResultAdapter);

        //init state
        bluetoothDeviceAddresses = new HashSet<>();
        // Reset on every view creation so a previous turn-off does not keep suppressing failure
        // messages.
        isTurningOff = false;

        //grab references to two bars on bottom of dialog
        mScanButtonBar = (RelativeLayout) mLayout.findViewById(R.id.bluetoothfragment_scan_bottom_button_bar);
        mDismissButtonBar = (RelativeLayout) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_dismiss_bottom_button_bar);

        //init and setup handler
        initBluetoothDialogHandler();

        //load devices and show the list only if bluetooth is enabled
        if (bluetoothEnabledSwitch.isChecked()) {
           // Only when the option is on does the dialog list devices, start discovery and register
           // the receiver; otherwise only the dismiss bar is shown.
           loadPairedDevicesAndScanForNewDevices();
           showBluetoothScannedContentContainer(true);
        }else{
           showBluetoothScannedContentContainer(false);
        }

        //Switch functionality
        bluetoothEnabledSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSwitchedOn) {
                // Turning on rebuilds both lists and restarts discovery; turning off clears the
                // lists, the stored device and the session's Bluetooth work.
                if(isSwitchedOn){
                    WtcLog.info(FragmentBluetoothScan.TAG, "Bluetooth settings switch has been switched on");
                    loadPairedDevicesAndScanForNewDevices();
                }else{
                    WtcLog.info(FragmentBluetoothScan.TAG, "Bluetooth settings switch has been switched off");
                    // Whether a device was in use must be read now, because the preference is
                    // cleared a few lines below and that fact would be lost.
                    boolean isCurrentlyActive = false;
                    if (mPreferences != null && (mPreferences.getBluetoothPttDeviceAddress() != null) && (mPreferences.getBluetoothPttDeviceAddress().length() > 0 )) {
                        isCurrentlyActive = true;
                    }
                    clearScanAndPairedData();
                    mPreferences.setUseBluetoothPttEnabled(false);
                    mPreferences.setBluetoothPttDeviceAddress(null);
                    mPreferences.setBluetoothPttDevice(null);

                    showBluetoothScannedContentContainer(false);
                    hideAttemptToConnectDialog();

                    //clear out the BT session
                    mSession.stopAllWaveBluetoothRelatedFunction();

                    // Only when a device had been in use does the dialog close itself; the flag
                    // makes handleMessage skip the failure messages that stopping the session may
                    // cause during the delay.
                    if (isCurrentlyActive) {
                        isTurningOff = true;

                        // Bound to the looper of the thread running the listener, so the delayed
                        // dismiss runs on the same thread as the rest of the dialog.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FragmentBluetoothScan.this.dismiss();
                            }
                        }, 500);
                    }
                }
            }
        });

        //set onclickListener to all buttons
        Button cancelBluetoothScanButton = (Button) mLayout.findViewById(R.id.bluetoothfragment_scan_cancel);
        Button cancelBluetoothDismissButton = (Button) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_dismiss_cancel);

        // Shared by both cancel buttons. With the option off it wipes the stored device, asks the
        // session to drop its summary and stops Bluetooth; with the option on it only closes the
        // dialog and leaves the current device in place.
        View.OnClickListener cancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(mPreferences != null){
                    if(!mPreferences.getUseBluetoothPttEnabled()) {
                        mPreferences.setUseBluetoothPttEnabled(false);
                        mPreferences.setBluetoothPttDeviceAddress(null);
                        mPreferences.setBluetoothPttDevice(null);
                        mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
                        if(mSession.getBluetoothManager() != null) {
                            // This block runs only when the session has a Bluetooth manager;
                            // without one, the summary message is still sent but nothing is
                            // stopped.
                            mSession.getBluetoothManager().setBluetoothStarted(true);
                            WtcLog.info(FragmentBluetoothScan.TAG, "Bluetooth Canvel button pressed - Stopping bluetooth");
                            mSession.stopAllWaveBluetoothRelatedFunction();
                        }
                    }
                }

                FragmentBluetoothScan.this.dismiss();
            }
        };

        cancelBluetoothScanButton.setOnClickListener(cancelClickListener);
        cancelBluetoothDismissButton.setOnClickListener(cancelClickListener);

        // Created after the view so startBluetoothConnectionTimeoutHandler and
        // stopConnectionTimeoutHandler can use it; onDismiss null-checks it because dismissal can
        // run without a view having been built.
        mBluetoothConnectionTimeoutHandler = new Handler();
        mBlueoothConnectionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                WtcLog.info(TAG, "mBlueoothConnectionTimeoutRunnable() - Bluetooth Timeout reached. Stopping bluetooth");
                // The failed view is shown before the session stops, so the user sees the result
                // even if stopping triggers further messages.
                showFailedDialog();
                mSession.stopAllWaveBluetoothRelatedFunction();
            }
        };
        return mLayout;
    }

    /**
     * Three outcomes: option off clears the stored device, stops Bluetooth and removes the
     * summary; option on with no stored address only stops Bluetooth; option on with an address
     * leaves the connection untouched.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mBluetoothConnectionTimeoutHandler != null) {
            stopConnectionTimeoutHandler();
        }
        unregisterBluetoothReceiver();
        //set the default values on close;
        if(mPreferences != null){
            if(!mPreferences.getUseBluetoothPttEnabled()) {
                mPreferences.setUseBluetoothPttEnabled(false);
                mPreferences.setBluetoothPttDeviceAddress(null);
                mPreferences.setBluetoothPttDevice(null);
                mSession.stopAllWaveBluetoothRelatedFunction();
                mSession.sendEmptyMessage(Messages.BLUETOOTH_REMOVE_SUMMARY);
            }else if(mPreferences.getBluetoothPttDeviceAddress() == null){
                mSession.stopAllWaveBluetoothRelatedFunction();
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * Rebuilds both lists, adds the session's current device if it is not paired, then registers a
     * fresh receiver and starts discovery. Used on first show, on switching on and by the rescan
     * button.
     */
    private void loadPairedDevicesAndScanForNewDevices() {

        // Clearing first empties the address set, so a rescan starts from nothing and no device is
        // listed twice.
        clearScanAndPairedData();

        loadPairedDevices();
        showBluetoothScannedContentContainer(true);
        boolean isManuallyAdded = false;
        //if the list isn't populated and we have a preference stored then grab the object from the BTManager
        if (mPreferences.getUseBluetoothPttEnabled() && !bluetoothDeviceAddresses.contains(mPreferences.getBluetoothPttDeviceAddress()) && mSession.getBluetoothManager() != null) {
            BluetoothDevice currentButNotYetShownDevice = mSession.getBluetoothManager().getRawDevice();
            mFoundAvailableDevicesList.add(new WAVEBluetoothDeviceItem(currentButNotYetShownDevice, WAVEBluetoothDeviceItem.DeviceType.SCANNED));
            mScanResultAdapter.notifyDataSetChanged();
            Utils.setListViewHeightBasedOnChildren(mScanResultListView);
            Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
            isManuallyAdded = true;
        }

        // Re-set on each call; the new listener replaces the previous one on the same ListView.
        setClickListenerOnListOfScannedDevices(mScanResultListView);

        // Copied into a final local so the anonymous receiver below can read the value.
        final boolean finalIsManuallyAdded = isManuallyAdded;

        // Must run before mBluetoothReceiver is reassigned, because unregistering uses the current
        // field; otherwise a rescan would leave the old receiver registered and each found device
        // would be handled twice.
        unregisterBluetoothReceiver();

        // Define Bluetooth Scanning
        mBluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        // A found device is added only when its address is unseen and it is not
                        // the manually added stored device. Example: stored address A added
                        // manually, discovery finds A, so A is not added again and its address is
                        // not recorded, so a later A broadcast is checked the same way.
                        BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        //only add devices that we haven't already displayed
                        if (!bluetoothDeviceAddresses.contains(foundDevice.getAddress())) {
                            //if we find the currently connected device and it's already been added then don't allow the user to connect
                            if (!((foundDevice.getAddress().equals(mPreferences.getBluetoothPttDeviceAddress())) && finalIsManuallyAdded)) {
                                bluetoothDeviceAddresses.add(foundDevice.getAddress());
                                mFoundAvailableDevicesList.add(new WAVEBluetoothDeviceItem(foundDevice, WAVEBluetoothDeviceItem.DeviceType.SCANNED));
                                mScanResultAdapter.notifyDataSetChanged();
                                Utils.setListViewHeightBasedOnChildren(mScanResultListView);
                            }
                            // When the first scanned row exists, the paired list height is
                            // recalculated and the scroll view returns to the top so both lists
                            // stay visible.
                            if (mFoundAvailableDevicesList.size() == 1){
                                Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
                                mDialogScrollView.scrollTo(0,0);
                            }
                            if(foundDevice.getName() != null) {
                                WtcLog.info("Bluetooth Device Scanned:", foundDevice.getName());
                            }else{
                                WtcLog.info("Bluetooth Device Scanned:", "found Device does not have a name. Address = " + foundDevice.getAddress());
                            }
                        }
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        WtcLog.info(FragmentBluetoothScan.TAG, "Scanning discovery finished");
                        Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        WtcLog.info(FragmentBluetoothScan.TAG, "BluetoothReceiver - ACTION_DISCOVERY_STARTED");
                        Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
                        break;

                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        // A default of 0 matches neither handled state, so a missing extra, like
                        // BOND_BONDING, falls through without action.
                        final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                        final BluetoothDevice bondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // On a successful bond the receiver is dropped first so later broadcasts
                        // cannot act on a finished selection, then the timeout is cancelled and
                        // the device is handed to the session.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            WtcLog.info(FragmentBluetoothScan.TAG, "BluetoothReceiver - BONDED_BONDED");
                            unregisterBluetoothReceiver();
                            WtcLog.info(TAG, bondedDevice.getName() + " bonding state is changed to BOND_BONDED");
                            stopConnectionTimeoutHandler();
                            sendDeviceSelectedMessage(bondedDevice);
                        }else if(bondState == BluetoothDevice.BOND_NONE){
                            WtcLog.info(TAG, bondedDevice.getName() + " bonding state is changed to BOND_NONE");
                            showFailedDialog();
                            stopConnectionTimeoutHandler();
                            mSession.stopAllWaveBluetoothRelatedFunction();
                        }
                        break;
                }
        }
    };

        // A new scanner is made on each call; setFilters registers the receiver and
        // unregisterBluetoothReceiver later releases it and clears this field.
        mScanner = new WaveBluetoothScanner(mSession);
        mScanner.setFilters(mBluetoothReceiver);

        //start scanning
        mScanner.doBluetoothScanning();

        Button restartScanButton = (Button) mLayout.findViewById(R.id.bluetoothfragment_rescan_button);
        //start scanning again when clicked
        restartScanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A rescan is ignored while discovery is still running, so discovery is not
                // restarted partway.
                if(!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    loadPairedDevicesAndScanForNewDevices();
                }
            }
        });
    }

    /**
     * Fills the paired list from the adapter's bonded set and records each address. Depends on
     * adapters and the address set from onCreateView, and on the caller clearing them first to
     * avoid duplicates.
     */
    public void loadPairedDevices(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBondedDevices = mBluetoothAdapter.getBondedDevices();
        //Add the bonded devices to the bonded devices list
        Iterator<BluetoothDevice> pairedDevice = mBondedDevices.iterator();
        while (pairedDevice.hasNext()) {
            BluetoothDevice pairedDeviceTemp = pairedDevice.next();
            mBondedDevicesList.add(new WAVEBluetoothDeviceItem(pairedDeviceTemp, WAVEBluetoothDeviceItem.DeviceType.PAIRED));
            // Recorded so a discovery broadcast for the same device is skipped.
            bluetoothDeviceAddresses.add(pairedDeviceTemp.getAddress());
        }
        mPairedResultAdapter.notifyDataSetChanged();
        Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
        setClickListenerOnListOfBondedDevices(mBondedDevicesListView);
    }

    /**
     * Must be called before the dialog builds its view; onCreateView throws when no session was
     * set.
     */
    public void setSessionController(WaveSessionController session){
        mSession = session;
    }

    /**
     * Wraps handleMessage in a handler bound to this fragment and attaches it to the session, so
     * messages the session sends to its attached handlers reach handleMessage.
     */
    private void initBluetoothDialogHandler(){
        mBluetoothDialogHandler = new WtcWeakReferenceHandler<FragmentBluetoothScan>(this) {
            @Override
            protected void handleMessage(FragmentBluetoothScan reference, Message msg) {
                reference.handleMessage(msg);
            }
        };

        mSession.attach(mBluetoothDialogHandler);
    }

    /**
     * Decides what to do with a picked scanned device: close if it is the stored one, otherwise
     * show the connecting view and either bond, report failure or pass the device straight to the
     * session.
     */
    public void setClickListenerOnListOfScannedDevices(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                WAVEBluetoothDeviceItem deviceItem = (WAVEBluetoothDeviceItem) parent.getItemAtPosition(position);
                BluetoothDevice device = deviceItem.device;
                mDeviceName = device.getName();
                if (mDeviceName != null) {
                    WtcLog.info(FragmentBluetoothScan.TAG, "User has selected a scanned bluetooth item named = " + device.getName());
                }else{
                    WtcLog.info(FragmentBluetoothScan.TAG, "User has selected a scanned bluetooth item. Unknown name. Address = " + device.getAddress());
                }

                WtcLog.info(FragmentBluetoothScan.TAG, "android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                // getType needs API 18, so the device type is only logged from that level up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    WtcLog.info(FragmentBluetoothScan.TAG, "device.getType() == BluetoothDevice.DEVICE_TYPE_LE = " + (device.getType() == BluetoothDevice.DEVICE_TYPE_LE));
                }
                WtcLog.info(FragmentBluetoothScan.TAG, "device.getBondState() == BluetoothDevice.BOND_BONDED = " + (device.getBondState() == BluetoothDevice.BOND_BONDED));

                // The failure text is prepared now so any later failure path already names this
                // device.
                updateFailedDialogMessage(device);

                // Picking the device that is already stored just closes the dialog.
                if (device.getAddress().equals(mPreferences.getBluetoothPttDeviceAddress())) {
                    FragmentBluetoothScan.this.dismiss();
                }else{
                    showAttemptToConnectDialog();
                    if (mPreferences.getBluetoothPttDeviceAddress() != null && device.getAddress().equals(mPreferences.getBluetoothPttDeviceAddress())) {
                        stopConnectionTimeoutHandler();
                        showFailedDialog();
                    }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && device.getType() != BluetoothDevice.DEVICE_TYPE_LE && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        device.createBond();
                        startBluetoothConnectionTimeoutHandler();
                        WtcLog.info(FragmentBluetoothScan.TAG, "bonding started");
                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Below KitKat a scanned device is not bonded here; a connection failure
                        // is reported to the session instead.
                        mSession.sendEmptyMessage(Messages.BLUETOOTH_CONNECTION_FAIL);
                    }else{
                        WtcLog.info(FragmentBluetoothScan.TAG, "A discovered device is selected but the api level isn't high enough to call create bond");
                        // On KitKat and above, LE devices and devices already bonded skip
                        // createBond and go straight to the session.
                        sendDeviceSelectedMessage(device);
                    }
                }
            }
        });
    }

    /**
     * Empties both adapters and recalculates both heights so the lists shrink inside the scroll
     * view, then forgets all seen addresses.
     */
    private void clearScanAndPairedData(){
        mScanResultAdapter.clear();
        mScanResultAdapter.notifyDataSetChanged();
        Utils.setListViewHeightBasedOnChildren(mScanResultListView);
        mPairedResultAdapter.clear();
        mPairedResultAdapter.notifyDataSetChanged();
        Utils.setListViewHeightBasedOnChildren(mBondedDevicesListView);
        bluetoothDeviceAddresses.clear();
    }

    /**
     * Paired devices need no bonding: picking the stored one closes the dialog, and any other is
     * shown as connecting and sent to the session at once.
     */
    public void setClickListenerOnListOfBondedDevices(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                WAVEBluetoothDeviceItem deviceItem = (WAVEBluetoothDeviceItem) parent.getItemAtPosition(position);
                BluetoothDevice device = deviceItem.device;
                mDeviceName = device.getName();
                if(mDeviceName != null) {
                    WtcLog.info(FragmentBluetoothScan.TAG, "User has selected a paired bluetooth item named = " + device.getName());
                }else{
                    WtcLog.info(FragmentBluetoothScan.TAG, "User has selected a paired bluetooth item. Unknown name. Address = " + device.getAddress());
                }
                if (device.getAddress().equals(mPreferences.getBluetoothPttDeviceAddress())) {
                    FragmentBluetoothScan.this.dismiss();
                }else if (mPreferences.getBluetoothPttDeviceAddress() != null && mPreferences.getBluetoothPttDeviceAddress().equals(device.getAddress())) {
                    stopConnectionTimeoutHandler();
                    showFailedDialog();
                }else{
                    showAttemptToConnectDialog();
                    updateFailedDialogMessage(device);
                    sendDeviceSelectedMessage(device);
                }
            }
        });
    }

    /**
     * If the manager already holds a device, its Bluetooth work is stopped before the new device
     * is sent, with both int arguments 0 and the device as the message object.
     */
    private void sendDeviceSelectedMessage(BluetoothDevice device){
        if(mSession.getBluetoothManager() != null) {
            if (mSession.getBluetoothManager().getRawDevice() != null) {
                mSession.stopAllWaveBluetoothRelatedFunction();
            }
        }

        mSession.sendMessage(Messages.BLUETOOTH_SCAN_DEVICE_SELECTED, 0,0, device);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * True shows the lists, rescan button and scan button bar; false leaves only the dismiss bar.
     * In the shown state the failure text is refreshed for the session's current device when the
     * option is on.
     */
    private void showBluetoothScannedContentContainer(boolean show) {
        View dialogContentContainer = mLayout.findViewById(R.id.bluetoothfragment_btscan_dialog_scroll_container);
        Button rescanButton = (Button) mLayout.findViewById(R.id.bluetoothfragment_rescan_button);

        if(show) {
            mScanButtonBar.setVisibility(View.VISIBLE);
            mDismissButtonBar.setVisibility(View.GONE);
            dialogContentContainer.setVisibility(View.VISIBLE);
            rescanButton.setVisibility(View.VISIBLE);
            if(mPreferences.getUseBluetoothPttEnabled() && mSession.getBluetoothManager() != null){
                updateFailedDialogMessage(mSession.getBluetoothManager().getRawDevice());
            }
        }else{
            mScanButtonBar.setVisibility(View.GONE);
            mDismissButtonBar.setVisibility(View.VISIBLE);
            dialogContentContainer.setVisibility(View.GONE);
            rescanButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the lists and rescan button but keeps the scan button bar, so its cancel button still
     * works while connecting.
     */
    private void showAttemptToConnectDialog(){
        //hide everything else
        View dialogContentContainer = mLayout.findViewById(R.id.bluetoothfragment_btscan_dialog_scroll_container);
        Button rescanButton = (Button) mLayout.findViewById(R.id.bluetoothfragment_rescan_button);

        mScanButtonBar.setVisibility(View.VISIBLE);
        mDismissButtonBar.setVisibility(View.GONE);
        dialogContentContainer.setVisibility(View.GONE);
        rescanButton.setVisibility(View.GONE);

        //show the connecting container
        View bluetooth_connecting_container = mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_connecting_container);
        bluetooth_connecting_container.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title and shows the success text through the shared message view.
     */
    private void showConnectedDialog(){
        TextView dialogTitle = (TextView) mLayout.findViewById(R.id.bluetoothfragment_scan_title);
        dialogTitle.setText(mLayout.getResources().getString(R.string.settings_bluetooth_device));
        //show success message
        String message = mLayout.getResources().getString(R.string.bluetooth_read_success);
        showMessageDialog(message);
    }

    /**
     * Sets the failure title and formats the message with mDeviceName, or the generic label when
     * no name is known; this text replaces what updateFailedDialogMessage wrote.
     */
    private void showFailedDialog(){
        TextView dialogTitle = (TextView) mLayout.findViewById(R.id.bluetoothfragment_scan_title);
        dialogTitle.setText(mLayout.getResources().getString(R.string.bluetooth_unsuccessful_title));
        if(mDeviceName == null){
            mDeviceName = mLayout.getResources().getString(R.string.settings_selected_device);
        }
        String message = String.format(mLayout.getResources().getString(R.string.bluetooth_unsuccessful_message), mDeviceName);
        showMessageDialog(message);
    }

    /**
     * Final view of the dialog: lists, connecting view, switch and cancel are hidden and an OK
     * button that closes the dialog is shown. A null message keeps the text already in the view.
     */
    private void showMessageDialog(String messageText) {
        //hide everything else
        showBluetoothScannedContentContainer(false);
        hideAttemptToConnectDialog();

        //change cancel to allow OK to show
        Button cancelBluetoothDismissButton = (Button) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_dismiss_cancel);
        cancelBluetoothDismissButton.setVisibility(View.GONE);

        Button bluetoothDismissOKButton = (Button) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_dismiss_okay);
        bluetoothDismissOKButton.setVisibility(View.VISIBLE);

        bluetoothEnabledSwitch.setVisibility(View.GONE);

        //Hides the dialog
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close dialog
                FragmentBluetoothScan.this.dismiss();
            }
        };
        bluetoothDismissOKButton.setOnClickListener(okClickListener);

        //set correct layout
        if(messageText != null) {
            TextView bluetoothMessageTextView = (TextView) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_message_text);
            bluetoothMessageTextView.setText(messageText);
        }

        //show the message container
        View bluetooth_message_container = mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_message_container);
        bluetooth_message_container.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the failure text for a device ahead of time, using its name, then its address, and
     * "???" when the device itself is null; skipped when the text view is missing.
     */
    private void updateFailedDialogMessage(BluetoothDevice failedDevice){
        String deviceName = "???";
        if(failedDevice != null){
            if(failedDevice.getName() != null){
                deviceName = failedDevice.getName();
            }else{
                deviceName = failedDevice.getAddress();
            }
        }

        String unsuccessfulMessageString = mLayout.getResources().getString(R.string.bluetooth_unsuccessful_message);
        TextView bluetoothMessageTextView = (TextView) mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_message_text);
        if(bluetoothMessageTextView != null) {
            bluetoothMessageTextView.setText(String.format(unsuccessfulMessageString, deviceName));
        }
    }

    private void hideAttemptToConnectDialog(){
        //hide the connecting container
        View bluetooth_connecting_container = mLayout.findViewById(R.id.fragmentbluetooth_bluetooth_connecting_container);
        bluetooth_connecting_container.setVisibility(View.GONE);
    }

    /**
     * Runs for messages the session sends to the attached handler and moves the dialog between its
     * failed, connected and connecting views.
     */
    private void handleMessage(Message msg) {
        switch(msg.what){
            case Messages.BLUETOOTH_CONNECTION_FAIL:
            case Messages.BLUETOOTH_SHOW_FAILED_DIALOG:
                // Ignored while the switch-off dismissal is pending, so stopping Bluetooth does
                // not bring up a failure view.
                if(!isTurningOff) {
                    stopConnectionTimeoutHandler();
                    // The failed view is shown only when the adapter is enabled, a manager exists
                    // and it is not learning; otherwise the dialog simply closes if it still
                    // exists.
                    if(BluetoothAdapter.getDefaultAdapter().isEnabled() && mSession.getBluetoothManager() != null && !mSession.getBluetoothManager().getIsLearning()) {
                        showFailedDialog();
                    }else if(this.getDialog() != null){
                        this.getDialog().dismiss();
                    }
                }
                break;
            case Messages.BLUETOOTH_SHOW_CONNECTED_DIALOG:
                // The message object is read as the connected device; its name, or address when
                // nameless, becomes the stored display value, and the session is asked to show the
                // summary.
                BluetoothDevice connectedDevice = (BluetoothDevice)msg.obj;
                mPreferences.setUseBluetoothPttEnabled(true);
                mPreferences.setBluetoothPttDevice(connectedDevice.getName() != null ? connectedDevice.getName() : connectedDevice.getAddress());
                mPreferences.setBluetoothPttDeviceAddress(connectedDevice.getAddress());
                mSession.sendEmptyMessage(Messages.BLUETOOTH_SET_SUMMARY);
                stopConnectionTimeoutHandler();
                showConnectedDialog();
                break;
            case Messages.BLUETOOTH_SHOW_ATTEMPT_CONNECTING_DIALOG:
                showAttemptToConnectDialog();
                break;
            // Learning a device ends this dialog.
            case Messages.LEARN_BLUETOOTH_DEVICE:
                this.dismiss();
                break;
        }
    }

    private void startBluetoothConnectionTimeoutHandler() {
        WtcLog.info(TAG, "startBluetoothConnectionTimeoutHandler()");
        // Posts the runnable once for 25000 ms; stopConnectionTimeoutHandler removes it.
        mBluetoothConnectionTimeoutHandler.postDelayed(mBlueoothConnectionTimeoutRunnable, CONNECTION_TIMEOUT_DURATION);
    }

    private void stopConnectionTimeoutHandler(){
      WtcLog.info(TAG, "stopConnectionTimeoutHandler()");
      // A null token removes every pending callback and message on this handler, which cancels the
      // timeout runnable.
      mBluetoothConnectionTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clearing mScanner makes a second call do nothing, so the bond handler, onDismiss and a
     * rescan can each call this without unregistering twice.
     */
    private void unregisterBluetoothReceiver() {
        if (mScanner != null) {
            mScanner.unregisterFilters(mBluetoothReceiver);
            mScanner = null;
        }
    }
}
