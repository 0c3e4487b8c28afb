/*
 * Models one phone call bound to a phone line, built either from an outgoing call make (request
 * wrapper plus server call info) or from an incoming call offer. Each constructor attaches the new
 * call to its line through setPhoneCall(this), and onCallHangup detaches it again. Identity fields
 * are final; progress and talk state change over the call's life and are read and written under
 * the mSyncState lock. Answer, hangup, DTMF and push-to-talk actions are handed to the call
 * manager, and equality depends only on the call id.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcClientPhoneCall {

	//--------------------------------------------------------------------------
	// Constants - - -
	// --------------------------------------------------------------------------

	private static final String TAG = WtcLog.TAG(WtcClientPhoneCall.class);
	/**
	 * Marks an incoming offer's fromName as an endpoint call: "EP#Desk" gives call type 1 and
	 * remote name "Desk", while "Lobby" gives type 2 and keeps the name as is.
	 */
	public static final String CALL_TYPE_ENDPOINT_PREFIX = "EP#";

	// --------------------------------------------------------------------------
	// Members - - -
	// --------------------------------------------------------------------------

	private final Object mSyncState = new Object(); 

	/**
	 * Owns the actions this call delegates; it is never null, because both constructors reject
	 * null.
	 */
	private final WtcClientPhoneCallManager mCallManager;
	/**
	 * The line this call occupies; the constructors attach the call to it, and onCallHangup
	 * releases it with setPhoneCall(null).
	 */
	private final WtcClientPhoneLine mPhoneLine;
	private final byte mCallType;
	private final String mRemoteName;
	private final int mCallId;
	private final String mRemoteNumber;
	private final boolean mIsOutgoingCall;

	/**
	 * Starts at 0 and is reset to 0 on hang-up; getIsCallConnected counts only the value 3 as
	 * connected.
	 */
	private int mCallProgressState = 0;
	/**
	 * Holds one of the CallTalkState constants and starts at OFF.
	 */
	private int mCallTalkState = CallTalkState.OFF;

	// --------------------------------------------------------------------------
	// Methods - - -
	// --------------------------------------------------------------------------

	protected WtcClientPhoneCall(WtcClientPhoneCallManager callManager, WtcClientPhoneCallManager.CallMakeWrapper callMakeInfo, WtcpCallInfo callInfo) {

		// Every argument is checked before any field is set, so a rejected call is never attached
		// to a phone line.
		if (callManager == null) throw new IllegalArgumentException("callManager cannot be null");
		if (callMakeInfo == null) throw new IllegalArgumentException("callMakeInfo cannot be null");
		if (callMakeInfo.mPhoneLine == null) throw new IllegalArgumentException("callMakeInfo.mPhoneLine cannot be null");
		if (callInfo == null) throw new IllegalArgumentException("callInfo cannot be null");

		mCallManager = callManager;
		mPhoneLine = callMakeInfo.mPhoneLine;
		// The line learns about this call here, during construction.
		mPhoneLine.setPhoneCall(this);
		mCallType = callMakeInfo.mCallType;
		mRemoteName = callMakeInfo.mRemoteName;
		// The id and number come from the server's call info, while the type and remote name come
		// from the request wrapper.
		mCallId = callInfo.callId;
		mRemoteNumber = callInfo.remoteNumber;
		// This constructor serves only calls this client placed; the offer constructor sets false.
		mIsOutgoingCall = true;
	}

	protected WtcClientPhoneCall(WtcClientPhoneCallManager callManager, WtcClientPhoneLine phoneLine, WtcpCallOffer callOffer) {

		if (callManager == null) throw new IllegalArgumentException("callManager cannot be null");
		if (phoneLine == null) throw new IllegalArgumentException("phoneLine cannot be null");
		if (callOffer == null) throw new IllegalArgumentException("callOffer cannot be null");

		mCallManager = callManager;
		mPhoneLine = phoneLine;
		mPhoneLine.setPhoneCall(this);

		// An endpoint prefix marks the call type and is stripped from the remote name
		String remoteName = callOffer.fromName;
		// Only a leading prefix counts; a name with "EP#" elsewhere keeps type 2 and its full
		// text.
		if (remoteName.startsWith(CALL_TYPE_ENDPOINT_PREFIX)) {
			mCallType = 1;
			mRemoteName = remoteName.substring(CALL_TYPE_ENDPOINT_PREFIX.length());
		}
		else {
			mCallType = 2;
			mRemoteName = remoteName;
		}

		mCallId = callOffer.callId;
		mRemoteNumber = callOffer.fromNumber;
		mIsOutgoingCall = false;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("mPhoneLine=").append(mPhoneLine);
		sb.append(", mCallId=").append(mCallId);
		sb.append(", mCallType=").append(WtcpConstants.WtcpCallType.toString(mCallType));
		sb.append(", mRemoteName=").append(WtcString.quote(mRemoteName));
		sb.append(", mRemoteNumber=").append(WtcString.quote(mRemoteNumber));
		sb.append(", mIsOutgoingCall=").append(mIsOutgoingCall);
		sb.append(", mCallProgressState=").append(WtcpConstants.WtcpCallProgressState.toString(mCallProgressState));
		sb.append(", mCallTalkState=").append(CallTalkState.toString(mCallTalkState));
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object rhs) {

		// Two calls with the same id are equal even if their lines or directions differ;
		// instanceof already rejects null.
		return ((rhs != null) && (rhs instanceof WtcClientPhoneCall) && (getCallId() == ((WtcClientPhoneCall) rhs).getCallId())); 
	}

	protected WtcStack getStack() {

		// The stack is not stored here but always taken from the phone line.
		return mPhoneLine.getStack();
	}

	// --------------------------------------------------------------------------
	// Methods - Properties - -
	// --------------------------------------------------------------------------

	public int getCallId() {

		return mCallId;
	}

	public byte getCallType() {

		return mCallType;
	}

	public WtcClientPhoneLine getPhoneLine() {

		return mPhoneLine;
	}

	public String getRemoteName() {

		return mRemoteName;
	}

	public String getRemoteNumber() {

		return mRemoteNumber;
	}

	public boolean getIsOutgoingCall() {

		return mIsOutgoingCall;
	}

	public boolean getIsCallConnected() {

		boolean callConnected;

		synchronized(mSyncState) {
			// Reading under the lock gives a value consistent with the latest setCallProgressState
			// from any thread.
			callConnected = (mCallProgressState == 3);
		}

		return callConnected;
	}

	public int getCallProgressState() {

		int progressState;

		synchronized (mSyncState) {
			progressState = mCallProgressState;
		}

		return progressState;
	}

	protected void setCallProgressState(int progressState) {

		synchronized (mSyncState) {

			// Any int is accepted; the value is logged under the lock and stored without checks.
			WtcLog.info(TAG, "setCallProgressState(" + WtcpConstants.WtcpCallProgressState.toString(progressState) + ")");

			mCallProgressState = progressState;
		}
	}

	public int getCallTalkState() {

		int talkState;

		synchronized (mSyncState) {
			talkState = mCallTalkState;
		}

		return talkState;
	}

	protected void setCallTalkState(int talkState) {

		synchronized (mSyncState) {

			WtcLog.info(TAG, "setCallTalkState(" + CallTalkState.toString(talkState) + ")");

			mCallTalkState = talkState;
		}
	}

	// --------------------------------------------------------------------------
	// Methods - Call Methods - -
	// --------------------------------------------------------------------------

	public Integer answer() {

		// The call manager produces the returned Integer; this object's state is not changed here.
		return mCallManager.answer(this);
	}

	public Integer hangup() {

		return mCallManager.hangup(this);
	}

	/**
	 * Notification of a hang up/disconnect state of this phone call.
	 */
	protected void onCallHangup() {

		WtcLog.info(TAG, "+onCallHangup()");

		// setCallProgressState takes mSyncState again, which is fine because Java monitors are
		// reentrant; holding the lock makes the reset and the line release one step for other lock
		// holders.
		synchronized (mSyncState) {

			// Reset the progress state
			setCallProgressState(0);

			// Release the phone line
			mPhoneLine.setPhoneCall(null);
		}

		WtcLog.info(TAG, "-onCallHangup()");
	}

	// --------------------------------------------------------------------------
	// Methods - DTMF - -
	// --------------------------------------------------------------------------

	public Integer dtmf(String digits) {

		return mCallManager.dtmf(this, digits);
	}

	/**
	 * Notification that the server received the DTMFs.
	 * @param controlHeader the control header that caused this callback
	 * @param callDtmf the {@link WtcpCallDtmf}
	 */
	protected void onCallDtmf(WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf) {

		// Only logs the DTMF result; no call state changes.
		WtcLog.info(TAG, "+onCallDtmf(..., callDtmf=" + callDtmf + ")");

		WtcLog.info(TAG, "-onCallDtmf(..., callDtmf=" + callDtmf + ")");
	}

	// --------------------------------------------------------------------------
	// Methods - PTT - -
	// --------------------------------------------------------------------------

	public Integer pushToTalk(boolean on) {

		// Passing true asks for talk on and false for talk off; the manager decides what is sent.
		return mCallManager.pushToTalk(this, on);
	}

	// --------------------------------------------------------------------------
	// Classes
	// --------------------------------------------------------------------------

	//  CallTalkState
	/**
	 * Push-to-talk call states.
	 */
	public static abstract class CallTalkState {

		/** Push-to-talk is off */
		public static final int OFF    = 0x0000;
		/** Push-to-talk is starting - waiting for network to confirm */
		public static final int ONING  = 0x0001;
		/** Push-to-talk is on */
		public static final int ON     = 0x0002;
		/** Push-to-talk is stopping - waiting for network to confirm */
		public static final int OFFING = 0x0003;

		/**
		 * Any value outside the four constants is named "?".
		 */
		public static String getName(int talkState) {

			String name;

			switch (talkState) {
			case OFF: name = "OFF"; break;
			case ONING: name = "ONING"; break;
			case ON: name = "ON"; break;
			case OFFING: name = "OFFING"; break;
			default: name = "?"; break;
			}

			return name;
		}

		public static String toString(int talkState) {

			return toString(talkState, 'd');
		}

		/**
		 * The 'd' format shows the quoted name followed by the decimal value in parentheses; any
		 * other format character shows the value in hex with a 0x prefix instead.
		 */
		public static String toString(int talkState, char format) {

			String value;

			switch (format) {
			case 'd':
				// With 'd', the value is formatted with WtcString.formatNumber and width argument
				// 1, so toString(2) starts with the quoted name "ON".
				value = "\"" + getName(talkState) + "\"(" + WtcString.formatNumber(talkState, 1) + ")";
				break;

			default:
				// The hex form passes a width argument of 2 to WtcString.toHexString.
				value = "\"" + getName(talkState) + "\"(0x" + WtcString.toHexString(talkState, 2) + ")";
				break;
			}

			return value;
		}
	}
}
