package com.zalvidor.wave.thinclient.session;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Serial port (SPP) link to a Savox or Sonim Bluetooth PTT accessory. It connects on its own
 * thread, then reads the button data and reports everything to the handler:
 * MESSAGE_STATE_CHANGE (arg1 = STATE_CONNECTING, STATE_CONNECTED, or STATE_NONE when the connect
 * fails), MESSAGE_READ (obj = a copy of the whole 1024-byte read buffer, reused from read to read
 * as WaveBluetoothManager's ConnectedThread does, so it compares with the learned and default
 * values) and MESSAGE_CONNECTION_LOST.
 */
public class SavoxPTTService
{
	private static final String TAG = WtcLog.TAG(SavoxPTTService.class);

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int MESSAGE_STATE_CHANGE      = 1;
	public static final int MESSAGE_READ              = 2;
	public static final int MESSAGE_CONNECTION_LOST   = 7;

	public static final int STATE_NONE       = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED  = 3;

	private final Handler mHandler;
	private LinkThread    mLinkThread;

	public SavoxPTTService(Context context, Handler handler)
	{
		mHandler = handler;
	}

	public synchronized void connect(BluetoothDevice device)
	{
		WtcLog.info(TAG, "connect(device=" + device + ")");

		stop();
		mLinkThread = new LinkThread(device);
		mLinkThread.start();
	}

	/**
	 * Closes the link without reporting anything to the handler.
	 */
	public synchronized void stop()
	{
		if (mLinkThread != null)
		{
			WtcLog.info(TAG, "stop()");
			mLinkThread.cancel();
			mLinkThread = null;
		}
	}

	private class LinkThread extends Thread
	{
		private final BluetoothDevice    mDevice;
		private volatile BluetoothSocket mSocket;
		private volatile boolean         mCancelled;

		LinkThread(BluetoothDevice device)
		{
			super("SavoxPTTService");
			mDevice = device;
		}

		@Override
		public void run()
		{
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTING, -1).sendToTarget();

			InputStream in;
			try
			{
				mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				in = mSocket.getInputStream();
			}
			catch (IOException e)
			{
				WtcLog.warn(TAG, "connect failed", e);
				close();
				if (!mCancelled)
				{
					mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_NONE, -1).sendToTarget();
				}
				return;
			}
			if (mCancelled)
			{
				close();
				return;
			}

			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();

			byte[] buffer = new byte[1024];
			try
			{
				while (true)
				{
					int length = in.read(buffer);
					if (length < 0)
					{
						throw new IOException("end of stream");
					}
					mHandler.obtainMessage(MESSAGE_READ, length, -1, buffer.clone()).sendToTarget();
				}
			}
			catch (IOException e)
			{
				close();
				if (!mCancelled)
				{
					WtcLog.warn(TAG, "connection lost", e);
					mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
				}
			}
		}

		void cancel()
		{
			mCancelled = true;
			close();
		}

		private void close()
		{
			BluetoothSocket socket = mSocket;
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					// already closed
				}
			}
		}
	}
}
