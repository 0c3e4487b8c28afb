package com.zalvidor.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalvidor.wave.thinclient.R;

/**
 * The receiver WaveDataConnectionManager registers for connectivity and phone call state
 * broadcasts; it hands each broadcast back to the manager.
 */
public class WaveDataConnectionListener extends BroadcastReceiver
{
	/**
	 * Told when the data connection becomes usable or unusable (no network, or a phone call).
	 */
	public interface WaveDataConnectionCallbacks
	{
		void onDataConnected(WaveDataConnectionInfo dataConnectionInfo);

		void onDataDisconnected(WaveDataConnectionInfo dataConnectionInfo);
	}

	/**
	 * Snapshot of the data connection: the active network, if any, and the phone call state.
	 */
	public static class WaveDataConnectionInfo
	{
		private final boolean mIsConnected;
		private final int     mNetworkType;
		private final String  mNetworkTypeName;
		private final boolean mIsPhoneOffHook;

		WaveDataConnectionInfo(boolean isConnected, int networkType, String networkTypeName, boolean isPhoneOffHook)
		{
			mIsConnected = isConnected;
			mNetworkType = networkType;
			mNetworkTypeName = networkTypeName;
			mIsPhoneOffHook = isPhoneOffHook;
		}

		WaveDataConnectionManager.ConnectionState getConnectionState()
		{
			if (mIsPhoneOffHook) return WaveDataConnectionManager.ConnectionState.PhoneOffHook;
			if (!mIsConnected) return WaveDataConnectionManager.ConnectionState.NetworkDisconnected;
			return WaveDataConnectionManager.ConnectionState.OK;
		}

		/**
		 * String resource naming the network type. Debug mode also names Ethernet, which
		 * otherwise reads as a plain network.
		 */
		public int getNetworkTypeResourceId(boolean debug)
		{
			if (!mIsConnected) return R.string.network_type_none;

			switch (mNetworkType)
			{
				case ConnectivityManager.TYPE_WIFI:
					return R.string.network_type_wifi;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_WIMAX:
					return R.string.network_type_mobile;
				case ConnectivityManager.TYPE_ETHERNET:
					return debug ? R.string.network_type_ethernet : R.string.network_type_other;
				default:
					return R.string.network_type_other;
			}
		}

		@Override
		public String toString()
		{
			return "WaveDataConnectionInfo{connected=" + mIsConnected + ", type=" + mNetworkTypeName
					+ ", phoneOffHook=" + mIsPhoneOffHook + "}";
		}
	}

	private final WaveDataConnectionManager mManager;

	WaveDataConnectionListener(WaveDataConnectionManager manager)
	{
		mManager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mManager.onBroadcast(intent);
	}
}
