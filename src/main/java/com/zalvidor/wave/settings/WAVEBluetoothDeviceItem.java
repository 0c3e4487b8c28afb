/*
 * Pairs a Bluetooth device with whether it came from the paired list or from a scan.
 */
package com.zalvidor.wave.settings;

import android.bluetooth.BluetoothDevice;

public class WAVEBluetoothDeviceItem {
	public static enum DeviceType {
		PAIRED, SCANNED
	}
	public BluetoothDevice device;
	public DeviceType type;
	
	public WAVEBluetoothDeviceItem(BluetoothDevice device, DeviceType type) {
		this.device = device;
		this.type = type;
	}
}
