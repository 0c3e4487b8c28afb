package com.zalvidor.wave.thinclient.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * Wraps a classic Bluetooth device together with the byte values that mean a button press and a
 * button release.
 */
public class WaveBluetoothDevice {

	private static final String TAG = WtcLog.TAG(WaveBluetoothDevice.class); // tag for logging
	
	private BluetoothDevice mRawDevice;
	private String mDeviceName;
	private byte[] mPressValues;
	private byte[] mReleaseValues;
	private boolean isSavoxType;
	
	public WaveBluetoothDevice(String name, BluetoothDevice device,
			byte[] pressValues, byte[] releaseValues) {
		
		// store the handles to the raw object and other important attributes
		mRawDevice = device;
		// The Savox check below reads this name, which comes from the name argument, or from the
		// device when no name was given.
		mDeviceName = (name != null) ? name : device.getName();
		mPressValues = pressValues;
		mReleaseValues = releaseValues;
		
		// Savox and Sonim devices are flagged as Savox type
		if (mDeviceName != null && (mDeviceName.contains("Savox") || mDeviceName.contains("Sonim"))){
			this.isSavoxType = true;
		} else {
			this.isSavoxType = false;
		}
		
	}
	
	public boolean isSavoxType() {
		WtcLog.info(TAG,"isSavoxType()="+this.isSavoxType);
		return this.isSavoxType;
	}
	
	public BluetoothDevice getRawDevice() {
		WtcLog.info(TAG,"getRawDevice()="+this.mRawDevice);
		return mRawDevice;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller are seen here too.
	 */
	public byte[] getPressValues() {
		WtcLog.info(TAG,"getPressValues()="+this.mPressValues);
		return mPressValues;
	}
	
	public byte[] getReleaseValues() {
		WtcLog.info(TAG,"getReleaseValues()="+this.mReleaseValues);
		return mReleaseValues;
	}
}
