/*
 * Keeps the session's phone lines, each with an activated flag and an activating flag guarded by
 * this manager's lock, which WtcClientPhoneLine also takes. activate marks the requested lines as
 * activating and sends one set-active request. onPhoneLinesSetActive handles the answer to that
 * request, and onPhoneLineStatus settles each line's final state. Listener callbacks are made
 * after the lock is released, from lists built while it was held.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;

import java.util.Vector;

/*
 * The phone lines of the session. A set-active request names every line that should be on; the
 * server answers it with an error code and then reports each line with PhoneLineStatus (OK = on).
 */
public class WtcClientPhoneLineManager
{
	private static final String TAG = WtcLog.TAG(WtcClientPhoneLineManager.class);

	private final WtcClient mClient;
	private final WtcClientListener mListener;
	private final WtcStack mStack;
	/** The lines in the server's order; guarded by this. */
	private final Vector<WtcClientPhoneLine> mPhoneLines = new Vector<WtcClientPhoneLine>();

	protected WtcClientPhoneLineManager(WtcClient client, WtcClientListener listener, WtcStack stack, WtcpStringList lines)
	{
		if (client == null) throw new IllegalArgumentException("client cannot be null");
		if (stack == null) throw new IllegalArgumentException("stack cannot be null");

		mClient = client;
		mListener = listener;
		mStack = stack;

		if (lines != null)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				// Lines are created in the order the list gives them, and getPhoneLine(int)
				// indexes that order.
				mPhoneLines.addElement(new WtcClientPhoneLine(this, (String) lines.elementAt(i)));
			}
		}
	}

	protected WtcClient getClient()
	{
		return mClient;
	}

	protected WtcStack getStack()
	{
		return mStack;
	}

	public synchronized WtcClientPhoneLine getPhoneLine(int index)
	{
		// An index out of range returns null rather than throwing.
		return (index >= 0 && index < mPhoneLines.size()) ? mPhoneLines.elementAt(index) : null;
	}

	public synchronized WtcClientPhoneLine getPhoneLine(String number)
	{
		for (int i = 0; i < mPhoneLines.size(); i++)
		{
			WtcClientPhoneLine phoneLine = mPhoneLines.elementAt(i);
			if (phoneLine.getNumber().equals(number))
			{
				return phoneLine;
			}
		}
		return null;
	}

	public Integer activate(String[] numbers)
	{
		return activate(new WtcpStringList(numbers));
	}

	/**
	 * @param numbers every line that should be on afterwards
	 * @return the transaction id; null when disconnected.
	 */
	public Integer activate(WtcpStringList numbers)
	{
		WtcLog.info(TAG, "activate(" + numbers + ")");
		synchronized (this)
		{
			for (int i = 0; i < mPhoneLines.size(); i++)
			{
				WtcClientPhoneLine phoneLine = mPhoneLines.elementAt(i);
				// Every line's activating flag is overwritten: true if the line is named, false
				// otherwise. A line that is already on and named again is therefore also marked
				// activating.
				phoneLine.mIsActivating = numbers.contains(phoneLine.getNumber());
			}
		}
		// The request is sent after the lock is released.
		return mStack.sendPhoneLinesSetActive(numbers);
	}

	protected Integer activate(WtcClientPhoneLine line, boolean on)
	{
		WtcpStringList numbers = new WtcpStringList();
		synchronized (this)
		{
			for (int i = 0; i < mPhoneLines.size(); i++)
			{
				WtcClientPhoneLine phoneLine = mPhoneLines.elementAt(i);
				// Example: lines A (on), B (activating) and C (off). Turning C on sends A, B and
				// C; turning A off sends only B.
				boolean wanted = (phoneLine == line) ? on : (phoneLine.mIsActivated || phoneLine.mIsActivating);
				if (wanted)
				{
					numbers.addElement(phoneLine.getNumber());
				}
			}
		}
		return activate(numbers);
	}

	protected void onPhoneLinesSetActive(WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
	{
		WtcLog.info(TAG, "onPhoneLinesSetActive(" + controlHeader + ", " + errorCode + ")");

		final int opType = controlHeader.getOpType();
		final int transactionId = controlHeader.transactionId;
		final Vector<WtcClientPhoneLine> activating = new Vector<WtcClientPhoneLine>();
		final Vector<WtcClientPhoneLine> deactivated = new Vector<WtcClientPhoneLine>();

		synchronized (this)
		{
			for (int i = 0; i < mPhoneLines.size(); i++)
			{
				WtcClientPhoneLine phoneLine = mPhoneLines.elementAt(i);
				if (phoneLine.mIsActivating)
				{
					activating.addElement(phoneLine);
					// On an error the pending request is dropped. Lines already on keep their
					// state, because the else branch requires an OK code.
					if (errorCode.isError())
					{
						phoneLine.mIsActivating = false;
					}
				}
				else if (phoneLine.mIsActivated && errorCode.isOK())
				{
					// Left out of an accepted request: the line is off.
					phoneLine.mIsActivated = false;
					// Only lines that were on and left out of the request are switched off here.
					// Requested lines wait for PhoneLineStatus to become activated.
					deactivated.addElement(phoneLine);
				}
			}
		}

		WtcClientListener listener = mListener;
		if (listener == null)
			return;

		// Callbacks come in this order: the request result, then each line that was asked for,
		// then each line that was turned off.
		listener.onPhoneLineSetActive(mClient, opType, transactionId, errorCode);
		for (int i = 0; i < activating.size(); i++)
		{
			listener.onPhoneLineActivating(mClient, opType, transactionId, activating.elementAt(i), errorCode);
		}
		for (int i = 0; i < deactivated.size(); i++)
		{
			listener.onPhoneLineDeactivated(mClient, opType, transactionId, deactivated.elementAt(i), WtcpErrorCode.OK);
		}
	}

	protected void onPhoneLineStatus(WtcpControlHeader controlHeader, String number, WtcpErrorCode errorCode)
	{
		WtcLog.info(TAG, "onPhoneLineStatus(" + controlHeader + ", " + number + ", " + errorCode + ")");

		final int opType = controlHeader.getOpType();
		final int transactionId = controlHeader.transactionId;
		// getPhoneLine takes the lock itself. An unknown number skips the state change but is
		// still passed to the listener.
		final WtcClientPhoneLine phoneLine = getPhoneLine(number);
		boolean activated = false;
		boolean deactivated = false;

		if (phoneLine != null)
		{
			synchronized (this)
			{
				if (errorCode.isOK())
				{
					// An OK status reports activated only on the change from off to on; a repeated
					// OK stays silent.
					activated = !phoneLine.mIsActivated;
					phoneLine.mIsActivated = true;
				}
				else
				{
					// A failing status reports deactivated for a line that was on or was being
					// asked for, so a refused request is reported as well.
					deactivated = phoneLine.mIsActivated || phoneLine.mIsActivating;
					phoneLine.mIsActivated = false;
				}
				// Either way, the status ends any pending request for this line.
				phoneLine.mIsActivating = false;
			}
		}

		WtcClientListener listener = mListener;
		if (listener == null)
			return;

		listener.onPhoneLineStatus(mClient, opType, transactionId, number, errorCode);
		if (activated)
		{
			listener.onPhoneLineActivated(mClient, opType, transactionId, phoneLine);
		}
		if (deactivated)
		{
			listener.onPhoneLineDeactivated(mClient, opType, transactionId, phoneLine, errorCode);
		}
	}
}
