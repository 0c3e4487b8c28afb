package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

/*
 * The Wave Phone Call Manager handles making phone calls.
 */
public class WtcClientPhoneCallManager
{
	private static final String TAG = WtcLog.TAG(WtcClientPhoneCallManager.class);
	private final WtcClientListener mListener;
	/**
	 * mSyncLock guards the three maps and mPhoneCallConnected. Listener callbacks and stack sends
	 * run outside it.
	 */
	private final Object mSyncLock = new Object();
	/**
	 * Managed calls keyed by server callId: outgoing calls once call-make succeeded, and offered
	 * calls.
	 */
	private final WtcIntegerObjectMapPlatform mPhoneCalls = new WtcIntegerObjectMapPlatform();
	private final WtcClient mClient;
	/**
	 * Pending requests keyed by the transaction id the stack returned, removed when the matching
	 * reply arrives.
	 */
	private final WtcIntegerObjectMapPlatform mCallMakeTransactionIdToCallMakeWrapper = new WtcIntegerObjectMapPlatform();
	private final WtcIntegerObjectMapPlatform mCallDtmfTransactionIdToCallDtmfWrapper = new WtcIntegerObjectMapPlatform();
	private WtcClientPhoneCall mPhoneCallConnected; // synchronized
	private boolean sentCallMakeMessage;

	protected WtcClientPhoneCallManager(WtcClient client, WtcClientListener listener)
	{
		// Both arguments are required, so mListener is never null afterwards and the null checks
		// below always pass.
		if(client == null)
		{
			throw new IllegalArgumentException("client cannot be null");
		}
		if(listener == null)
		{
			throw new IllegalArgumentException("listener cannot be null");
		}
		mClient = client;
		mListener = listener;
	}

	protected void reset()
	{
		WtcLog.info(TAG, "+reset()");
		synchronized(mSyncLock)
		{
			// Managed calls in mPhoneCalls are kept, so the in-progress check can still be true
			// afterwards. Replies to the dropped transactions later take the "returned null"
			// branch.
			mPhoneCallConnected = null;
			mCallMakeTransactionIdToCallMakeWrapper.clear();
			mCallDtmfTransactionIdToCallDtmfWrapper.clear();
		}
		WtcLog.info(TAG, "-reset()");
	}

	/*
	 * Get whether or not a phone call is in progress or is connected.
	 * 
	 * @return boolean <code>true</code> if so; <code>false</code> otherwise.
	 */
	public boolean getIsCallInProgressOrConnected()
	{
		synchronized(mSyncLock)
		{
			// A call-make still awaiting its reply counts as in progress, although no call object
			// exists yet.
			return(mPhoneCallConnected != null) || (mPhoneCalls.size() > 0) || (mCallMakeTransactionIdToCallMakeWrapper.size() > 0);
		}
	}

	/*
	 * Get the connected phone call.
	 * 
	 * @return WtcClientPhoneCall the connected call; <code>null</code> if none.
	 */
	public WtcClientPhoneCall getConnectedPhoneCall()
	{
		synchronized(mSyncLock)
		{
			return mPhoneCallConnected;
		}
	}

	/*
	 * Get the call by its ID.
	 * 
	 * @return WtcClientPhoneCall the managed call by id supplied for <code>callId</code>; <code>null</code> if not managed.
	 */
	private WtcClientPhoneCall getPhoneCall(int callId)
	{
		synchronized(mSyncLock)
		{
			return (WtcClientPhoneCall) mPhoneCalls.get(callId);
		}
	}

	/*
	 * Make a call.
	 * 
	 * @return A Integer that uniquely identifies the make call event; null if failed.
	 */
	protected Integer call(byte callType, String phoneLineNumber, String remoteNumber, String remoteName)
	{
		Integer transactionId = null;
		// Returns null without sending when there is no line manager or phoneLineNumber names no
		// known line.
		WtcClientPhoneLineManager phoneLineManager = mClient.getPhoneLineManager();
		if(phoneLineManager != null)
		{
			WtcClientPhoneLine phoneLine = phoneLineManager.getPhoneLine(phoneLineNumber);
			if(phoneLine != null)
			{
				transactionId = call(phoneLine, callType, remoteNumber, remoteName);
			}
		}
		return transactionId;
	}

	/*
	 * Make a call.
	 * 
	 * @return A Integer that uniquely identifies the make call event; null if failed.
	 */
	protected Integer call(WtcClientPhoneLine phoneLine, byte callType, String remoteNumber, String remoteName)
	{
		Integer transactionId = null;
		String signature = "call(phoneLine=" + phoneLine + ", callType=" + WtcpConstants.WtcpCallType.toString(callType) + ", remoteNumber="
				+ WtcString.quote(remoteNumber) + ", remoteName=" + WtcString.quote(remoteName) + ")";
		try
		{
			WtcLog.info(TAG, "+" + signature);
			// Only one call-make may be outstanding. While the flag is set, this sends nothing and
			// returns null. onCallMake, onCallProgress and a server hangup clear it. The flag is
			// set only when sendCallMake returns a transaction id.
			if(!sentCallMakeMessage)
			{
				transactionId = phoneLine.getStack().sendCallMake(callType, phoneLine.getNumber(), remoteNumber);
				sentCallMakeMessage = (transactionId != null);
			}
			if(transactionId != null)
			{
				CallMakeWrapper wrapper = new CallMakeWrapper(phoneLine, callType, remoteName);
				synchronized(mSyncLock)
				{
					mCallMakeTransactionIdToCallMakeWrapper.put(transactionId.intValue(), wrapper);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-" + signature + "; return " + transactionId);
		}
		return transactionId;
	}

	/*
	 * Handle the make call response from the WTC server.
	 */
	public void onCallMake(WtcpControlHeader cntrlHdr, WtcpCallInfo callInfo)
	{
		String signature = "onCallMake(..., callInfo=" + callInfo + ")";
		boolean isOK = callInfo.errorCode.isOK();
		boolean result = false;
		sentCallMakeMessage = false;
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			final int transactionId = cntrlHdr.transactionId;
			final CallMakeWrapper wrapper;
			synchronized(mSyncLock)
			{
				// The wrapper is removed on success and failure alike, so each transaction id is
				// consumed once. A repeated or unknown id takes the error branch and reaches only
				// the raw callback.
				wrapper = (CallMakeWrapper) mCallMakeTransactionIdToCallMakeWrapper.remove(transactionId);
			}
			if(wrapper != null)
			{
				if(isOK)
				{
					int callId = callInfo.callId;
					WtcClientPhoneCall phoneCall = new WtcClientPhoneCall(this, wrapper, callInfo);
					synchronized(mSyncLock)
					{
						// From here on the call is keyed by the server's callId; the transaction
						// id is not used for it again.
						mPhoneCalls.put(callId, phoneCall);
					}
					if(mListener != null)
					{
						result = mListener.onCallMake(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
					}
				}
				else
				{
					if(mListener != null)
					{
						result = mListener.onCallMakeError(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, wrapper.mCallType, wrapper.mPhoneLine, callInfo.remoteNumber,
								wrapper.mRemoteName, callInfo.errorCode);
					}
				}
			}
			else
			{
				WtcLog.error(TAG, "mCallMakeTransactionIdToCallMakeInfo.remove(" + transactionId + ") returned null!");
			}
			// The listener convention used throughout is this: the typed callback returns true
			// when it handled the event. On false, or when no wrapper or call matched, the raw
			// protocol object goes to the plain overload.
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallMake(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callInfo);
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
	}

	/*
	 * Handle the call progress message from the WTC server.
	 */
	public void onCallProgress(WtcpControlHeader cntrlHdr, WtcpCallProgress callProgress)
	{
		try
		{
			WtcLog.info(TAG, "+onCallProgress(..., callProgress=" + callProgress + ")");
			boolean result = false;
			int callId = callProgress.callId;
			sentCallMakeMessage = false;
			WtcClientPhoneCall phoneCall = getPhoneCall(callId);
			if(phoneCall != null)
			{
				phoneCall.setCallProgressState(callProgress.progress);
				if(mListener != null)
				{
					// Progress 1, 2 and 3 go to proceeding, ringing and connected. Any other value
					// has already been stored by setCallProgressState; it is logged, leaves result
					// false and ends in the raw onCallProgress.
					switch(callProgress.progress)
					{
						case 1:
						{
							result = mListener.onCallProceeding(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
							break;
						}

						case 2:
						{
							result = mListener.onCallRinging(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
							break;
						}

						case 3:
						{
							// Set before onCallConnected so getConnectedPhoneCall() already
							// returns this call inside the callback.
							synchronized(mSyncLock)
							{
								mPhoneCallConnected = phoneCall;
							}
							result = mListener.onCallConnected(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
							break;
						}

						default:
						{
							WtcLog.error(TAG, "onCallProgress: UNKNOWN progress=" + callProgress.progress);
							break;
						}
					}
				}
			}
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallProgress(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callProgress);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-onCallProgress(..., callProgress=" + callProgress + ")");
		}
	}

	/*
	 * Handle the call offer message from the WTC server.
	 */
	protected void onCallOffer(WtcpControlHeader cntrlHdr, WtcpCallOffer callOffer)
	{
		try
		{
			WtcLog.info(TAG, "+onCallOffer(..., callOffer=" + callOffer + ")");
			int callId = callOffer.callId;
			WtcClientPhoneCall phoneCall = null;
			WtcClientPhoneLineManager phoneLineManager = mClient.getPhoneLineManager();
			if(phoneLineManager != null)
			{
				// The offer is matched to a local line by its toNumber. If no such line exists, no
				// call is tracked and only the raw onCallOffer is sent.
				final String phoneLineNumber = callOffer.toNumber;
				WtcClientPhoneLine phoneLine = phoneLineManager.getPhoneLine(phoneLineNumber);
				if(phoneLine != null)
				{
					phoneCall = new WtcClientPhoneCall(this, phoneLine, callOffer);
					synchronized(mSyncLock)
					{
						mPhoneCalls.put(callId, phoneCall);
					}
				}
			}
			boolean result = false;
			if((phoneCall != null) && (mListener != null))
			{
				result = mListener.onCallOffer(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
			}
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallOffer(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callOffer);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-onCallOffer(..., callOffer=" + callOffer + ")");
		}
	}

	/**
	 * Answer the call.
	 * 
	 * @return A Integer that uniquely identifies the answer call event; null if failed.
	 */
	protected Integer answer(int callId)
	{
		WtcClientPhoneCall phoneCall = getPhoneCall(callId);
		return (phoneCall == null) ? null : answer(phoneCall);
	}

	/**
	 * Answer the call.
	 * 
	 * @return A Integer that uniquely identifies the answer call event; null if failed.
	 */
	public Integer answer(WtcClientPhoneCall phoneCall)
	{
		Integer transactionId = null;
		try
		{
			WtcLog.info(TAG, "+answer(phoneCall=" + phoneCall + ")");
			// No local state changes here, and onCallAnswer removes nothing on error, so the call
			// stays managed whatever the reply says.
			transactionId = phoneCall.getStack().sendCallAnswer(phoneCall.getCallId());
		}
		finally
		{
			WtcLog.info(TAG, "-answer(phoneCall=" + phoneCall + "); return " + transactionId);
		}
		return transactionId;
	}

	/*
	 * Handle the answer call response from the WTC server.
	 */
	protected void onCallAnswer(WtcpControlHeader cntrlHdr, WtcpCallAnswer callAnswer)
	{
		String signature = "onCallAnswer(..., callAnswer=" + callAnswer + ")";
		final WtcpErrorCode errorCode = callAnswer.errorCode;
		boolean isOK = errorCode.isOK();
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			int callId = callAnswer.callId;
			boolean result = false;
			WtcClientPhoneCall phoneCall = getPhoneCall(callId);
			if(phoneCall != null)
			{
				if(isOK)
				{
					// Answer succeeded
					if(mListener != null)
					{
						result = mListener.onCallAnswered(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
					}
				}
				else
				{
					// Answer failed
					if(mListener != null)
					{
						result = mListener.onCallAnswerError(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall, errorCode);
					}
				}
			}
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallAnswer(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callAnswer);
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
	}

	/**
	 * Hang up the phone call.
	 * 
	 * @return A Integer that uniquely identifies the call hangup event.
	 */
	public Integer hangup(int callId)
	{
		WtcClientPhoneCall phoneCall = getPhoneCall(callId);
		return (phoneCall == null) ? null : hangup(phoneCall);
	}

	/**
	 * Hang up the phone call.
	 * 
	 * @return A Integer that uniquely identifies the call hangup event.
	 */
	public Integer hangup(WtcClientPhoneCall phoneCall)
	{
		Integer transactionId = null;
		try
		{
			WtcLog.info(TAG, "+hangup(phoneCall=" + phoneCall + ")");
			int callId = phoneCall.getCallId();
			// The call object is told first, so it reflects the hangup even if the stack send
			// fails.
			phoneCall.onCallHangup();
			transactionId = phoneCall.getStack().sendCallHangup(callId);
			// A failed send still hangs up locally. In that case -1 is reported as the transaction
			// id, so the caller and listener always get a non-null value.
			if(transactionId == null)
			{
				transactionId = new Integer(-1);
			}
			// The call leaves the managed set and mPhoneCallConnected before the server replies.
			// The listener is told here with op type 1, because the solicited hangup reply that
			// follows is not passed on.
			onCallHangup(callId);
			if(mListener != null)
			{
				boolean result = mListener.onCallHangup(mClient, 1, transactionId.intValue(), phoneCall);
				if(!result)
				{
					WtcpCallHangup callHangup = new WtcpCallHangup(callId, WtcpErrorCode.OK);
					mListener.onCallHangup(mClient, 1, transactionId.intValue(), callHangup);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-hangup(phoneCall=" + phoneCall + "); return " + transactionId);
		}
		return transactionId;
	}

	/**
	 * Handle the hang up call for the WTC stack.
	 */
	private WtcClientPhoneCall onCallHangup(int callId)
	{
		synchronized(mSyncLock)
		{
			// Returns null when callId is not managed, for instance when hangup() already removed
			// it.
			WtcClientPhoneCall phoneCall = (WtcClientPhoneCall) mPhoneCalls.remove(callId);
			// Clears the connected marker only when it is this call, so hanging up another call
			// leaves the connected one in place.
			if((mPhoneCallConnected != null) && (mPhoneCallConnected.getCallId() == callId))
			{
				mPhoneCallConnected = null;
			}
			return phoneCall;
		}
	}

	/*
	 * Handle the hang up call from the WTC server.
	 */
	protected void onCallHangup(WtcpControlHeader cntrlHdr, WtcpCallHangup callHangup)
	{
		String signature = "onCallHangup(..., callHangup=" + callHangup + ")";
		final WtcpErrorCode errorCode = callHangup.errorCode;
		boolean isOK = errorCode.isOK();
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			int callId = callHangup.callId;
			WtcClientPhoneCall phoneCall = onCallHangup(callId);
			sentCallMakeMessage = false;

			// Only unsolicited hangups reach the listener, since replies to our own hangup were
			// already reported by hangup(). In both cases the call is removed and the call-make
			// flag cleared.
			if(cntrlHdr.isUnsolicited())
			{
				boolean result = false;
				if(phoneCall != null)
				{
					phoneCall.onCallHangup();
					if(mListener != null)
					{
						result = mListener.onCallHangup(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall);
					}
				}
				if(!result)
				{
					if(mListener != null)
					{
						mListener.onCallHangup(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callHangup);
					}
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
	}

	/**
	 * Send a DTMF control message to the WTC server.
	 * 
	 * @return A Integer that uniquely identifies the Dtmf call event; null if failed.
	 */
	public Integer dtmf(int callId, String digits)
	{
		WtcClientPhoneCall phoneCall = getPhoneCall(callId);
		return (phoneCall == null) ? null : dtmf(phoneCall, digits);
	}

	/**
	 * Send a DTMF control message to the WTC server.
	 * 
	 * @return A Integer that uniquely identifies the Dtmf call event; null if failed.
	 */
	public Integer dtmf(WtcClientPhoneCall phoneCall, String digits)
	{
		Integer transactionId = null;
		try
		{
			WtcLog.info(TAG, "+dtmf(phoneCall=" + phoneCall + ", digits=" + WtcString.quote(digits) + ")");
			transactionId = phoneCall.getStack().sendCallDtmf(phoneCall.getCallId(), digits);
			if(transactionId != null)
			{
				// The digits are kept because the reply carries only an error code; onCallDtmf
				// matches it back by transaction id.
				CallDtmfWrapper wrapper = new CallDtmfWrapper(phoneCall, digits);
				synchronized(mSyncLock)
				{
					mCallDtmfTransactionIdToCallDtmfWrapper.put(transactionId.intValue(), wrapper);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-dtmf(phoneCall=" + phoneCall + ", digits=" + WtcString.quote(digits) + "); return " + transactionId);
		}
		return transactionId;
	}

	/*
	 * Handle the response to sending the DTMF control message to the stack.
	 */
	protected void onCallDtmf(WtcpControlHeader cntrlHdr, WtcpErrorCode errorCode)
	{
		String signature = "onCallDtmf(..., errorCode=" + errorCode + ")";
		boolean isOK = errorCode.isOK();
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			final int transactionId = cntrlHdr.transactionId;
			final CallDtmfWrapper wrapper;
			synchronized(mSyncLock)
			{
				// As with call-make, each transaction id is consumed once; a repeat reaches only
				// the raw callback.
				wrapper = (CallDtmfWrapper) mCallDtmfTransactionIdToCallDtmfWrapper.remove(transactionId);
			}
			boolean result = false;
			if(wrapper != null)
			{
				if(mListener != null)
				{
					result = mListener.onCallDtmf(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, wrapper.mPhoneCall, wrapper.mDigits, errorCode);
				}
			}
			else
			{
				WtcLog.error(TAG, "mCallDtmfTransactionIdToCallDtmfInfo.remove(" + transactionId + ") returned null!");
			}
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallDtmf(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, errorCode);
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
	}

	/*
	 * Receive a DTMF unsolicited control message from the WTC server.
	 */
	protected void onCallDtmf(WtcpControlHeader cntrlHdr, WtcpCallDtmf callDtmf)
	{
		try
		{
			WtcLog.info(TAG, "+onCallDtmf(..., callDtmf=" + callDtmf + ")");
			int callId = callDtmf.callId;
			boolean result = false;
			WtcClientPhoneCall phoneCall = getPhoneCall(callId);
			if(phoneCall != null)
			{
				// The call object sees the digits before the listener does.
				phoneCall.onCallDtmf(cntrlHdr, callDtmf);
				if(mListener != null)
				{
					result = mListener.onCallDtmf(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall, callDtmf.digits);
				}
			}
			if(!result)
			{
				if(mListener != null)
				{
					mListener.onCallDtmf(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callDtmf);
				}
			}
		}
		finally
		{
			WtcLog.info(TAG, "-onCallDtmf(..., callDtmf=" + callDtmf + ")");
		}
	}

	/**
	 * Set the Push-To-Talk state for the call.
	 * 
	 * @return A Integer that uniquely identifies the push-to-talk event; null if failed.
	 */
	public Integer pushToTalk(int callId, boolean on)
	{
		WtcClientPhoneCall phoneCall = getPhoneCall(callId);
		return (phoneCall == null) ? null : pushToTalk(phoneCall, on);
	}

	/**
	 * Set the Push-To-Talk state for the call.
	 * 
	 * @return A Integer that uniquely identifies the push-to-talk event; null if failed.
	 */
	public Integer pushToTalk(WtcClientPhoneCall phoneCall, boolean on)
	{
		Integer transactionId = null;
		try
		{
			WtcLog.info(TAG, "+pushToTalk(phoneCall=" + phoneCall + ", on=" + on + ")");
			// No point in having two forms of the result, so set phoneCall.setTalkState
			// based upon
			// whether or not transactionId is null
			// If it is null, we didn't initiate the call to the stack; but if it is not
			// null,
			// then we know that we asked them to actually start talking
			transactionId = phoneCall.getStack().sendCallPushToTalk(phoneCall.getCallId(), on);
			// An off request or a failed send sets 0 at once. onCallPushToTalkOn later replaces 1
			// with 2 on success or 0 on error, and an off reply always sets 0.
			if((transactionId != null) && on)
			{
				phoneCall.setCallTalkState(1);

			}
			else
			{
				phoneCall.setCallTalkState(0);
			}
		}
		finally
		{
			WtcLog.info(TAG, "-pushToTalk(phoneCall=" + phoneCall + ", on=" + on + "); return " + transactionId);
		}
		return transactionId;
	}

	/*
	 * Handle the Push-To-Talk ON response from the WTC server.
	 */
	protected boolean onCallPushToTalkOn(WtcpControlHeader cntrlHdr, WtcInt32 callId, WtcpErrorCode errorCode)
	{
		boolean result = false;
		String signature = "onCallPushToTalkOn(..., callId=" + callId + ", errorCode=" + errorCode + ")";
		final boolean isOK = errorCode.isOK();
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			WtcClientPhoneCall phoneCall = getPhoneCall(callId.value);
			if(phoneCall != null)
			{
				phoneCall.setCallTalkState(isOK ? 2 : 0);
				if(mListener != null)
				{
					result = mListener.onCallPushToTalkOn(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall, errorCode);
				}
			}
			else
			{
				WtcLog.warn(TAG, "onCallPushToTalkOn: getPhoneCall(" + callId.value + ") returned null!");
				if(mListener != null)
				{
					result = mListener.onCallPushToTalkOn(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callId, errorCode);
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
		// There is no raw fallback here. The result goes back to the caller, false when the
		// listener did not handle the reply.
		return result;
	}

	/*
	 * Handle the Push-To-Talk OFF response from the WTC server.
	 */
	protected boolean onCallPushToTalkOff(WtcpControlHeader cntrlHdr, WtcInt32 callId, WtcpErrorCode errorCode)
	{
		boolean result = false;
		String signature = "onCallPushToTalkOff(..., callId=" + callId + ", errorCode=" + errorCode + ")";
		final boolean isOK = errorCode.isOK();
		try
		{
			if(isOK)
			{
				WtcLog.info(TAG, "+" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "+" + signature);
			}
			WtcClientPhoneCall phoneCall = getPhoneCall(callId.value);
			if(phoneCall != null)
			{
				phoneCall.setCallTalkState(0);
				if(mListener != null)
				{
					result = mListener.onCallPushToTalkOff(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, phoneCall, errorCode);
				}
			}
			else
			{
				WtcLog.warn(TAG, "onCallPushToTalkOff: getPhoneCall(" + callId.value + ") returned null!");
				if(mListener != null)
				{
					result = mListener.onCallPushToTalkOff(mClient, cntrlHdr.getOpType(), cntrlHdr.transactionId, callId, errorCode);
				}
			}
		}
		finally
		{
			if(isOK)
			{
				WtcLog.info(TAG, "-" + signature);
			}
			else
			{
				WtcLog.warn(TAG, "-" + signature);
			}
		}
		// Same return rule as onCallPushToTalkOn.
		return result;
	}

	/**
	 * Request data held until the DTMF reply, whose WtcpErrorCode alone does not identify the call
	 * or the digits.
	 */
	protected static class CallDtmfWrapper
	{
		public final WtcClientPhoneCall mPhoneCall;
		public final String mDigits;

		public CallDtmfWrapper(WtcClientPhoneCall phoneCall, String digits)
		{
			mPhoneCall = phoneCall;
			mDigits = digits;
		}
	}

	/**
	 * Request data held until the call-make reply. The remote number is not stored because the
	 * reply's WtcpCallInfo carries it; call type and remote name come only from here.
	 */
	protected static class CallMakeWrapper
	{
		public final WtcClientPhoneLine mPhoneLine;
		public final byte mCallType;
		public final String mRemoteName;

		public CallMakeWrapper(WtcClientPhoneLine phoneLine, byte callType, String remoteName)
		{
			mPhoneLine = phoneLine;
			mCallType = callType;
			mRemoteName = remoteName;
		}
	}
}
