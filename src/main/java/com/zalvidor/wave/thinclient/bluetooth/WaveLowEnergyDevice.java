/*
 * Holds the fixed description of a Bluetooth Low Energy button device: its name, the byte patterns
 * for press and release, the service, characteristic and descriptor UUIDs to use on it, and the
 * platform device handle. All values are set once by the constructor and only read afterwards.
 */
package com.zalvidor.wave.thinclient.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class WaveLowEnergyDevice {
	
	private String mDeviceName;
	private byte[] mPressValue;
	private byte[] mReleaseValue;
	private UUID mServiceId;
	private UUID mCharacterisiticId;
	private UUID mDescriptorId;
	private BluetoothDevice mRawDevice;
	
	public WaveLowEnergyDevice(String name, byte[] pressValue, byte[] releaseValue,
			UUID serviceId, UUID characterisiticId, UUID descriptorId,
			BluetoothDevice rawDevice) {
		mDeviceName = name;
		// The arrays are stored, not copied, so later changes by the caller show through the
		// getters.
		mPressValue = pressValue;
		mReleaseValue = releaseValue;
		mServiceId = serviceId;
		mCharacterisiticId = characterisiticId;
		mDescriptorId = descriptorId;
		mRawDevice = rawDevice;
	}
	
	public byte[] getPressValue() {
		return mPressValue;
	}
	
	public byte[] getReleaseValue() {
		return mReleaseValue;
	}
	
	public String getName() {
		return mDeviceName;
	}
	
	public BluetoothDevice getRawDevice() {
		return mRawDevice;
	}
	
	public UUID getServiceId() {
		return mServiceId;
	}
	
	public UUID getCharacterisiticId() {
		return mCharacterisiticId;
	}
	
	public UUID getDescriptorId() {
		return mDescriptorId;
	}
}
