/*
 * Derives one state from two inputs: the active network, and the call state, which is polled from
 * TelephonyManager while idle and taken from broadcasts while registered. start() sets the
 * baseline and registers WaveDataConnectionListener once. Each broadcast then reaches onBroadcast,
 * which recomputes the state and calls back only when OK is entered or left. Only stop(true)
 * unregisters the receiver.
 */
package com.zalvidor.wave.thinclient.session;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * Watches the data connection and the phone call state. Once started it calls back on every
 * change between a usable connection (OK) and an unusable one, never with the state it started
 * in. A soft stop keeps watching, so a paused session hears when data returns; a hard stop ends
 * the watch.
 */
public class WaveDataConnectionManager
{
	private static final String TAG = WtcLog.TAG(WaveDataConnectionManager.class);

	public enum ConnectionState
	{
		OK, NetworkDisconnected, PhoneOffHook
	}

	private final Context             mContext;
	private final ConnectivityManager mConnectivityManager;
	private final TelephonyManager    mTelephonyManager;

	private WaveDataConnectionListener                             mListener;
	private WaveDataConnectionListener.WaveDataConnectionCallbacks mCallbacks;
	private ConnectionState                                        mLastState;
	private boolean                                                mPhoneOffHook;

	public WaveDataConnectionManager(Context context)
	{
		mContext = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public ConnectionState getConnectionState()
	{
		return getDataConnectionInfo().getConnectionState();
	}

	public WaveDataConnectionListener.WaveDataConnectionInfo getDataConnectionInfo()
	{
		// While listening, the call state is the one the broadcasts reported.
		if (mListener == null)
		{
			// With no receiver registered, no broadcast updates the flag, so it is polled here.
			// While registered, polling is skipped and the flag follows the last OFFHOOK or IDLE
			// broadcast.
			mPhoneOffHook = (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
		}

		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		boolean isConnected = (networkInfo != null) && networkInfo.isConnected();

		// Type -1 and a null name stand for no connection. An off-hook phone outranks everything
		// in getConnectionState, so a call made while on Wi-Fi still reads as PhoneOffHook.
		return new WaveDataConnectionListener.WaveDataConnectionInfo(isConnected,
				isConnected ? networkInfo.getType() : -1,
				isConnected ? networkInfo.getTypeName() : null,
				mPhoneOffHook);
	}

	public void start(WaveDataConnectionListener.WaveDataConnectionCallbacks callbacks)
	{
		WtcLog.info(TAG, "start(callbacks=" + callbacks + ")");

		mCallbacks = callbacks;
		mLastState = getConnectionState();

		// A second start() only swaps the callbacks and the baseline; the receiver is never
		// registered twice.
		if (mListener == null)
		{
			mListener = new WaveDataConnectionListener(this);

			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			mContext.registerReceiver(mListener, filter);
		}
	}

	public void stop(boolean hard)
	{
		WtcLog.info(TAG, "stop(hard=" + hard + ")");

		// A soft stop changes nothing, so the receiver and callbacks stay in place and callbacks
		// keep arriving.
		if (hard && (mListener != null))
		{
			mContext.unregisterReceiver(mListener);
			mListener = null;
			mCallbacks = null;
		}
	}

	void onBroadcast(Intent intent)
	{
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
		{
			String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Any other call state, such as RINGING, leaves the flag as it was.
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState))
			{
				mPhoneOffHook = true;
			}
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState))
			{
				mPhoneOffHook = false;
			}
		}

		WaveDataConnectionListener.WaveDataConnectionInfo info = getDataConnectionInfo();
		ConnectionState state = info.getConnectionState();

		WtcLog.info(TAG, "onBroadcast(" + intent.getAction() + "): " + mLastState + " -> " + state + ", " + info);

		if ((mCallbacks == null) || (state == mLastState))
		{
			return;
		}

		// Example: OK to PhoneOffHook calls onDataDisconnected. PhoneOffHook to
		// NetworkDisconnected only moves the baseline, with no callback. NetworkDisconnected to OK
		// calls onDataConnected.
		boolean wasOK = (mLastState == ConnectionState.OK);
		mLastState = state;

		if (state == ConnectionState.OK)
		{
			mCallbacks.onDataConnected(info);
		}
		else if (wasOK)
		{
			mCallbacks.onDataDisconnected(info);
		}
	}
}
