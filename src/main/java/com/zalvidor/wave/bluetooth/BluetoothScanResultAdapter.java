package com.zalvidor.wave.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvidor.wave.R;
import com.zalvidor.wave.settings.WAVEBluetoothDeviceItem;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;

import java.util.ArrayList;

/**
 * ArrayAdapter subclass used by the WAVE to list Bluetooth scan results
 */
public class BluetoothScanResultAdapter extends ArrayAdapter<WAVEBluetoothDeviceItem> {

    WSDKPreferences mPreferences; // The Preferences to be used to connect selected devices

    /**
     * textViewResourceId goes only to the superclass, because getView inflates its own row layout.
     */
    public BluetoothScanResultAdapter(Context context, int textViewResourceId, ArrayList<WAVEBluetoothDeviceItem> foundDevices, WSDKPreferences preferenences) {
        super(context, textViewResourceId, foundDevices);
        mPreferences = preferenences;
    }

    /**
     * v is reused when given. For a null item or a null device, v is returned untouched, which may
     * be null.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View currentDeviceView = v;
        WAVEBluetoothDeviceItem bluetoothDeviceItem = getItem(position);
        // Make sure not to explode if there is nothing for this position
        if (bluetoothDeviceItem != null && bluetoothDeviceItem.device != null) {
            BluetoothDevice device = bluetoothDeviceItem.device;
            // Create the best view for this object out of the ones provided
            if (currentDeviceView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                currentDeviceView = inflater.inflate(R.layout.bluetooth_scan_result_row, null);
            }
            // Create a pointer to this views textView, check for a valid name
            TextView nameDisplay = (TextView) currentDeviceView.findViewById(R.id.btresultrow_device_name);
            // With no name, the address is shown in both text views.
            if (device.getName() != null) {
                // Device has a valid name, so display it
                nameDisplay.setText(device.getName());
            } else {
                // Device doesn't have a valid name, so display the mac address instead
                nameDisplay.setText(device.getAddress());
            }
            // Create a pointer to this view's textView and assign the mac address
            TextView deviceAddressDisplay = (TextView) currentDeviceView.findViewById(R.id.btresultrow_device_address);
            deviceAddressDisplay.setText(device.getAddress());

            // Set in both branches because a recycled row may still show the previous device's
            // checked state.
            RadioButton radioButton = (RadioButton) currentDeviceView.findViewById(R.id.bluetoothresultrow_result_selection);

            // Only the device whose address equals the stored PTT address is checked. A null
            // stored address leaves every row unchecked.
            if (device.getAddress().equals(mPreferences.getBluetoothPttDeviceAddress())) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }
        return currentDeviceView;
    }
}
