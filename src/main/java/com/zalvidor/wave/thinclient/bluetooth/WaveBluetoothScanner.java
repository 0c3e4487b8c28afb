/*
 * Drives Bluetooth discovery on the default adapter and wires one broadcast receiver to its
 * events. The context comes from the session controller given to the constructor. setFilters
 * registers the caller's receiver for discovery started, discovery finished, device found and bond
 * state changed. doBluetoothScanning starts or restarts a discovery whose results arrive through
 * those broadcasts, and unregisterFilters detaches the receiver. Registering before scanning lets
 * the receiver see the started broadcast.
 */
package com.zalvidor.wave.thinclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveBluetoothScanner {
	
	// Local Parameter Handles
	private Context mContext;
	private WaveSessionController mSession;
	private BluetoothAdapter mAdapter;
	
	public WaveBluetoothScanner(WaveSessionController session) {
		this.mSession = session;
		mContext = mSession.getContext();
		// getDefaultAdapter returns null on hardware without Bluetooth, and the scanning methods
		// use mAdapter without checking it.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void doBluetoothScanning() {
		
		// cancel any discovery in progress before starting a new one
    	if (mAdapter.isDiscovering()) {
    		// A running discovery is cancelled and a fresh one started, so each call begins a full
    		// new scan.
    		mAdapter.cancelDiscovery();
    		// and then go back to find any new pairings
    		mAdapter.startDiscovery();
    	} else {
    		mAdapter.startDiscovery();
    	}
	}
	
	@SuppressWarnings("unused")
	private void stopBluetoothScanning() {
		if (mAdapter.isDiscovering()) {
    		mAdapter.cancelDiscovery();
    	}
	}
	
	public void setFilters(BroadcastReceiver receiver) {
		
		List<IntentFilter> filterList = new ArrayList<IntentFilter>();
        IntentFilter foundFilter;
        
        //F1: Discovery Started
        foundFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filterList.add(foundFilter);
        
        //F2: Discovery Finished
        foundFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filterList.add(foundFilter);
        
        //F3: Discovery found a device
        foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filterList.add(foundFilter);
        
        //F4: Discovery change bonding
        foundFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filterList.add(foundFilter);
        
        registerFilters(filterList, receiver);
	}
	
	private void registerFilters(List<IntentFilter> filters, BroadcastReceiver receiver) {
		
		Iterator<IntentFilter> iter = filters.iterator();
        while (iter.hasNext()) {
        	mContext.registerReceiver(receiver, iter.next());
        }
	}
	
	public void unregisterFilters(BroadcastReceiver receiver) {
		try {
			mContext.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e){
			WtcLog.error("Bluetooth Scan Broadcast Receiver: ", e.getMessage());
		}
	}
	
	public BluetoothAdapter getAdapter() {
		return this.mAdapter;
	}
}
