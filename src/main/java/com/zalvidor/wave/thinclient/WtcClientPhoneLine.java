package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;

/*
 * A phone line (private call service) of the signed-in user, as listed by SetCredentials.
 */
public class WtcClientPhoneLine
{
	private static final String TAG = WtcLog.TAG(WtcClientPhoneLine.class);

	private final WtcClientPhoneLineManager mManager;
	private final String mNumber;
	private WtcClientPhoneCall mPhoneCall;
	/** Guarded by the manager's lock. */
	boolean mIsActivated;
	/** Guarded by the manager's lock: a set-active request asked for this line. */
	boolean mIsActivating;

	protected WtcClientPhoneLine(WtcClientPhoneLineManager manager, String number)
	{
		if (manager == null) throw new IllegalArgumentException("manager cannot be null");
		if (number == null) throw new IllegalArgumentException("number cannot be null");

		mManager = manager;
		mNumber = number;
	}

	public String getNumber()
	{
		return mNumber;
	}

	protected WtcStack getStack()
	{
		return mManager.getStack();
	}

	/**
	 * The call on this line; null when the line is free.
	 */
	protected void setPhoneCall(WtcClientPhoneCall phoneCall)
	{
		synchronized (mManager)
		{
			mPhoneCall = phoneCall;
		}
	}

	public boolean getIsActivated()
	{
		synchronized (mManager)
		{
			return mIsActivated;
		}
	}

	/**
	 * Asks the server to turn this line on or off, keeping the other lines as they are.
	 *
	 * @return the transaction id; null when not sent.
	 */
	public Integer activate(boolean on)
	{
		return mManager.activate(this, on);
	}

	/**
	 * Calls a phone number (or call alias) from this line.
	 *
	 * @return the transaction id; null when not sent.
	 */
	public Integer callNumber(String number, String name)
	{
		WtcLog.info(TAG, "callNumber(" + WtcString.quote(number) + ", " + WtcString.quote(name) + ")");

		WtcClientPhoneCallManager phoneCallManager = mManager.getClient().getPhoneCallManager();

		return phoneCallManager == null ? null : phoneCallManager.call(this, (byte) 2, number, name);
	}

	@Override
	public String toString()
	{
		synchronized (mManager)
		{
			return "{mNumber=" + WtcString.quote(mNumber) + ", mIsActivated=" + mIsActivated + ", mIsActivating=" + mIsActivating
					+ ", mPhoneCall=" + (mPhoneCall == null ? "null" : String.valueOf(mPhoneCall.getCallId())) + '}';
		}
	}
}
