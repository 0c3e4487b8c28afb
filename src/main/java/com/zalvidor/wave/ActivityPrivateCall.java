/*
 * Runs the full-screen private-call screen. It takes the session, data controller and push-to-talk
 * manager from the application, wires a hold-to-talk button and a hang-up button, and reacts to
 * session messages passed in through mHandler. Holding the talk button starts talking and a
 * self-rescheduling runnable that pulses the button each second; a release or an error cancels it.
 * The back key, the hang-up button, both disconnect messages and a remote hang-up all go through
 * onHangup, which latches one activity result, hangs up the call, stops looping sounds and
 * finishes. A PERSON_GONE for the call's peer makes that result carry the person's details.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WaveEndpointModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.session.PushToTalkManager;
import com.zalvidor.wave.thinclient.session.PushToTalkManager.PushToTalkInputSource;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import org.joda.time.DateTime;

public class ActivityPrivateCall extends Activity {
	protected WaveSessionController mSession;
	protected WSDKDataController mData;
	private Tracker mTracker;

	private static final String TAG = WtcLog.TAG(ActivityConnecting.class);
	private ImageButton mPtt, mHangup;
	private ImageView mPttPulse;
	private TextView mWho;
	private TextView mTimer;
	private Animation mSmallPulseAnimation;

	private String mName;
	private PushToTalkManager mPushToTalkManager;
	// Preferences to access the settings
	protected Preferences mPreferences;
	/**
	 * Rewritten by every PERSON_GONE message: true when the departed person matches the call's
	 * selected endpoint.
	 */
	private boolean receiverDisconnected;
	/**
	 * Person reported gone during the call. It is set only together with
	 * personGoneWhileInPrivateCall, and onHangup reads it to fill the result intent.
	 */
	private WSDKPersonModel mGonePerson;
	/**
	 * Group id taken from the PERSON_GONE message's arg1 and kept as a string for the result
	 * intent.
	 */
	private String mGroupId;
	/**
	 * Latches after the first onHangup, so later calls (a disconnect arriving after the user
	 * tapped hang-up) keep the first result code; they still reach the hang-up and finish step.
	 */
	private boolean resultSet;

	/**
	 * Once true, onHangup returns result 11 with the gone person's details, whatever code it was
	 * passed; nothing here resets it.
	 */
	private boolean personGoneWhileInPrivateCall;

	/**
	 * Open private-call event, found by its null end date; its start time drives the timer. It may
	 * be null until the data controller has one.
	 */
	private WSDKEventModel mPrivateCallEvent;

	/**
	 * Built while the activity is constructed on the main thread, so the pulse runnable runs there
	 * and may touch views.
	 */
	private Handler pulseHandler = new Handler();

	/**
	 * While talking, it reschedules itself every 1000 ms and restarts the pulse animation on each
	 * tick. When not talking but still in a private call, it re-posts itself at once, so it is
	 * already running when talking begins. It stops only when neither state holds or when
	 * removeCallbacks cancels it.
	 */
	private Runnable pulseHandlerRunnable = new Runnable() {
		@Override
		public void run() {
			// If we're still ptting
			if (mPushToTalkManager.isInTalkingState()) {
				// change the drawable to pulse
				// only do this every second
				pulseHandler.postDelayed(this, 1000);
				if (mPushToTalkManager.isInTalkingState()) {
					mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
					startPulseWithDockedButton(true);
				}
			} else if (mPushToTalkManager.getIsInPrivateCall()) {
				// otherwise restart the runnable for pushing button
				pulseHandler.post(this);
			}
		}
	};

	/**
	 * Forwards every session message to this activity's handleMessage; this is the handler that is
	 * attached to and detached from the session.
	 */
	private final WtcWeakReferenceHandler<ActivityPrivateCall> mHandler = new WtcWeakReferenceHandler<ActivityPrivateCall>(this) {
		@Override
		protected void handleMessage(ActivityPrivateCall target, Message msg) {
			target.handleMessage(msg);
		}
	};

	/**
	 * Disconnect messages end the call with result 10 and a remote hang-up with 13. PTT messages
	 * swap the button image and start or stop the pulse, the timer message refreshes the elapsed
	 * time, and PERSON_GONE only records state that onHangup reads later.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case Messages.CLIENT_DISCONNECTED:
		case Messages.DEVICE_CONNECTION_STATE_CHANGE:
			WtcLog.debug(TAG, "       handleMessage - DEVICE_CONNECTION_STATE_CHANGE<>CLIENT_DISCONNECTED");
			onHangup((short) 10);
			break;
		case Messages.PRIVATE_CALL_HANGUP:
			WtcLog.debug(TAG, "       handleMessage - PRIVATE_CALL_HANGUP");
			onHangup((short) 13);
			break;
		// Shows the error image and stops the pulse. The error sound and vibration play only while
		// still in the private call; otherwise all looping sound is stopped.
		case Messages.PTT_ERROR: {
			WtcLog.debug("TAG", "       handleMessage - PTT_ERROR");
			boolean inPrivateCall = mPushToTalkManager.getIsInPrivateCall();
			mPtt.setImageResource(R.drawable.ic_ptt_error);
			pulseHandler.removeCallbacks(pulseHandlerRunnable);
			if (inPrivateCall) {
				mSession.getPlatformManager().soundPlayPttErrorAndVibrate();
			} else {
				mSession.getPlatformManager().stopAllLoopingSoundAndVibration();
			}
			break;
		}
		case Messages.PTT_SUCCESS:
			WtcLog.debug(TAG, "       handleMessage - PTT_SUCCESS");
			// Only external-button presses are handled here; the touch listener already updates
			// the UI for on-screen presses.
			if (msg.arg1 == PushToTalkInputSource.ExternalButton.ordinal()) {
				mHangup.setEnabled(false);
				pulseHandler.post(pulseHandlerRunnable);
				mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
				// Cancelling and re-posting after 50 ms leaves exactly one pending copy of the
				// runnable, whatever was posted before.
				pulseHandler.removeCallbacks(pulseHandlerRunnable);
				pulseHandler.postDelayed(pulseHandlerRunnable, 50L);
			}
			break;
		case Messages.PTT_RELEASE:
			WtcLog.debug(TAG, "       handleMessage - PTT_RELEASE");
			// Hang-up was disabled while talking and is re-enabled on release.
			mPtt.setImageResource(AdapterShow.getPttDrawable(true, false));
			pulseHandler.removeCallbacks(pulseHandlerRunnable);
			mHangup.setEnabled(true);
			break;
		case Messages.PTT_UPDATE_TIMER:
			mTimer.setText(getDurationStringForPCOverlay());
			break;
		case Messages.PERSON_GONE:
			WtcLog.debug(TAG, "       handleMessage - PERSON_GONE");

			receiverDisconnected = isPersonInThisPrivateCall((WSDKPersonModel) msg.obj);
			if (receiverDisconnected == true) {
				mGroupId = Integer.toString(msg.arg1);
				mGonePerson = (WSDKPersonModel) msg.obj;
				personGoneWhileInPrivateCall = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_call);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Must come first: it fills mSession and mPushToTalkManager, which the name fallback and
		// the event lookup below use. It may also call onHangup and finish at once.
		setUpApplication();

		mSmallPulseAnimation = AnimationUtils.loadAnimation(this, (R.anim.small_pulse));

		Intent timerIntent = getIntent();
		mName = timerIntent.getStringExtra("name");
		// Call name is blank so get the latest name
		if (mName == null || mName.equals("")) {
			mName = mPushToTalkManager.getRemoteName();
		}

		mHangup = (ImageButton) findViewById(R.id.eventfragment_privatecall_hangup);
		mHangup.setImageResource(R.drawable.hangup);
		mHangup.setBackground(null);
		mHangup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onHangup((short) 12);
			}
		});

		mWho = (TextView) findViewById(R.id.eventfragment_privatecall_who);
		mWho.setText(mName);
		mTimer = (TextView) findViewById(R.id.eventfragment_privatecall_call_timer);
		mTimer.setText("");

		mPtt = (ImageButton) findViewById(R.id.button_privatecall_activity_ptt_button);
		// A press starts touch-screen push-to-talk and the pulse; a release stops talking.
		// Returning true consumes every event, so the button keeps getting the gesture through
		// ACTION_UP.
		mPtt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					WtcLog.debug(TAG, "ACTION_DOWN");
					mPushToTalkManager.buttonPress(true);
					pulseHandler.post(pulseHandlerRunnable);
					mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
					mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true);
					// Hang-up is disabled while the button is held, except on devices whose
					// manufacturer string matches the one tested.
					if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
						mHangup.setEnabled(false);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mPushToTalkManager.buttonPress(false);
					WtcLog.debug(TAG, "ACTION_UP");
					mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);
					if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
						mHangup.setEnabled(true);
					}
				}
				return true;
			}
		});

		mPttPulse = (ImageView) findViewById(R.id.button_privatecall_activity_ptt_button_pulse);
		// May be null if no open event exists yet; getDurationStringForPCOverlay retries the
		// lookup.
		mPrivateCallEvent = mSession.getDataController().getNullEndDatePrivateCallEvent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the app as backgrounded; onResume clears the flag.
		mPreferences.setAppIsBackgrounded(true);
	}

	@Override
	public void onResume() {
		mSession.getAnalytics().sendPrivateCall();
		super.onResume();
		if (mSession != null) {
			// The handler is attached again on each resume; it is detached only in onDestroy.
			mSession.attach(mHandler);
			mPreferences.setAppIsBackgrounded(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSession != null) {
			mSession.detach(mHandler);
		}
	}

	private void setUpApplication() {
		ApplicationWave application;
		application = (ApplicationWave) getApplication();
		mTracker = application.getDefaultTracker();
		mSession = application.getSession();
		mSession.attach(mHandler);
		mData = mSession.getDataController();
		mPushToTalkManager = mSession.getPushToTalkManager();
		if (mPushToTalkManager != null) {
			mPushToTalkManager.setChannel(null);
			// If the manager is not in a private call when the screen opens, the screen closes at
			// once with result 12.
			if (!mPushToTalkManager.isInPrivateCallState()) {
				this.onHangup((short) 12);
			}
		}
		mPreferences = (Preferences) mSession.getPreferences();
	}

	/**
	 * Plays the small pulse animation on the image behind the talk button.
	 */
	private void startPulseWithDockedButton(boolean isDockedButton) {
		mPttPulse.startAnimation(mSmallPulseAnimation);
	}

	@Override
	public void onBackPressed() {
		onHangup((short) 12);
	}

	/**
	 * First stops talking and the pulse. A result is chosen only once. With no gone person, codes
	 * 12, 10 and 13 go straight to setResult; any other value sets no result but still latches
	 * resultSet. If the peer left, the result is 11 with their name, identifier, username, phone
	 * number and group id. Once latched, it hangs up any active call, silences looping sounds and
	 * finishes with no transition animation.
	 */
	public void onHangup(short result) {
		WtcLog.debug(TAG, "onHangup(" + result + ")");
		mPushToTalkManager.buttonPress(false);
		mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);
		pulseHandler.removeCallbacks(pulseHandlerRunnable);

		if (!resultSet && !personGoneWhileInPrivateCall) {// No Result set yet
			resultSet = true;
			// so set the result that the user hadn't set it elsewhere
			switch (result) {
			case 12:
				setResult(12);
				break;
			case 10:
				setResult(10);
				break;
			case 13:
				setResult(13);
				break;
			}
		} else if (!resultSet && personGoneWhileInPrivateCall) {
			resultSet = true;
			// Package the gone person's information to the intent and add to result.
			Intent intent = new Intent();
			intent.putExtra("name", mGonePerson.getDisplayName());
			intent.putExtra("home group or person id", mGonePerson.getIdentifier());
			intent.putExtra("username", mGonePerson.getUsername());
			intent.putExtra("phone number", mGonePerson.getPhoneNumber());
			intent.putExtra("group id", mGroupId);
			setResult(11, intent);
		}

		if (resultSet) {
			WtcClientPhoneCall pCall = mPushToTalkManager.getPrivateCall();
			if (pCall != null) {
				pCall.hangup();
			}
			mSession.getPlatformManager().stopAllLoopingSoundAndVibration();
			finish();
			overridePendingTransition(0, 0);
		}
	}

	// Helper method to generate a text representation of how long the private call has lasted.
	public String getDurationStringForPCOverlay() {

		DateTime currentDateTime;
		long timeInMS;

		// Stays at 00:00 and retries the open-event lookup while no event with a start date is
		// known, so a later PTT_UPDATE_TIMER tick can show real time. Example: a start 90000 ms
		// before now gives timeInMS 90000, which Utils formats.
		String durationString = "00:00";
		if (mPrivateCallEvent != null && mPrivateCallEvent.getStartDate() != null) {
			currentDateTime = new DateTime();
			timeInMS = currentDateTime.getMillis() - mPrivateCallEvent.getStartDate().getTime();
			durationString = Utils.convertMSToDurationForPrivateCalls(timeInMS);
		} else {
			mPrivateCallEvent = mSession.getDataController().getNullEndDatePrivateCallEvent();
		}
		return durationString;
	}

	/**
	 * Compares the call's selected endpoint with the person, first by username and then by phone
	 * number, both ignoring case; false when no endpoint is selected.
	 */
	protected boolean isPersonInThisPrivateCall(WSDKPersonModel person) {
		WaveEndpointModel pcModel = mPushToTalkManager.getSelectedEndpoint();
		return (pcModel != null && pcModel.getUsername().equalsIgnoreCase(person.getUsername())
				|| pcModel != null && pcModel.getPhoneNumber().equalsIgnoreCase(person.getPhoneNumber()));
	}

	/**
	 * Replaces the manager that every call-control path in this activity uses.
	 */
	protected void setPushToTalkManager(PushToTalkManager mPushToTalkManager) {
		this.mPushToTalkManager = mPushToTalkManager;
	}

}
