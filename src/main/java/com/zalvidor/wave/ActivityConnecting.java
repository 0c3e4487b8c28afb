/*
 * Activity shown while a session connects. It attaches a message handler to the session controller
 * and turns sign-in responses, disconnect notices and readiness messages into integer result
 * codes. The activity finishes with one of those codes through setResult. When it is launched with
 * the ActivityMain.TAG extra set to true, a timeout on a background HandlerThread requests
 * sign-out and closes with code 9 if no other message closes it first. PROXY_LOCATING and
 * PROXY_CONNECTED messages push that timeout back. Once closing starts, processingHandledMessage
 * makes later sign-in and disconnect responses a no-op.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.settings.ActivityDebug;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKResponseModelSignin;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

/**
 * Activity to indicate that sign in/out is taking place
 *
 */
public class ActivityConnecting extends Activity {
    private static final String TAG = WtcLog.TAG(ActivityConnecting.class);
    private TextView mConnectingText;
    private Button mDismiss;
    private Button mLogs;
    private Context mContext;
    /**
     * Read from the "reconnect" extra in onCreate, or set through setIsReconnect. When true,
     * onResume sends reconnect analytics.
     */
    private boolean mIsReconnect = false;
    /**
     * True only when the launching intent carries the ActivityMain.TAG boolean extra; only then
     * does the connection timeout run.
     */
    private boolean startedByMainActivity;
    /**
     * Started only when startedByMainActivity is true, and quit in onDestroy.
     */
    private HandlerThread handlerThread = new HandlerThread("ConnectionTimeoutThread");
    /**
     * At first this handler is bound to the thread that constructs the activity. onCreate replaces
     * it with one on handlerThread's looper, so the timeout runnable then runs off the UI thread.
     */
    private Handler connectionTimerHandler = new Handler();
    /**
     * Set by closeConnectingActivity. RESPONSE_SIGNIN and RESPONSE_DISCONNECT check it, so they
     * cannot close the activity a second time; the other message cases do not check it.
     */
    private boolean processingHandledMessage;

    /**
     * Connect ui to the data layer.
     */
    protected WSDKDataController mData;
    /**
     * Connect ui to the services underneath.
     */
    protected WaveSessionController mSession;
    /**
     * Connect ui to the session preferences.
     */
    protected Preferences mPreferences;

    /**
     * Only ever posted through restartTimeoutWithInterval. When it fires, it requests sign-out and
     * passes code 9, which the logs label SERVER_UNREACHABLE, to onDismiss(int), which closes with
     * that code.
     */
    private Runnable connectionTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mSession.requestSignout();
            WtcLog.info(TAG, "connectionTimerRunnable: onDismiss(EXCEPTION_HANDLER_PROXY_UNREACHABLE)");
            onDismiss(9);
        }
    };

    /**
     * Handler for the MVC system.
     */
    private final WtcWeakReferenceHandler<ActivityConnecting> mHandler = new WtcWeakReferenceHandler<ActivityConnecting>(this) {
        @Override
        protected void handleMessage(final ActivityConnecting reference, Message msg) {
            reference.handleMessage(msg);
        }
    };

    /**
     * Handler for the MVC system.
     * @param msg Received message
     */
    @SuppressWarnings("ConstantConditions")
    private void handleMessage(Message msg) {
        // For RESPONSE_SIGNIN, an arg1 of 0 means obj carries a sign-in response model that is
        // classified by its alert text. Any other arg1 is used directly as the result code; for
        // example, arg1 = 1 closes with result 1.
        switch (msg.what) {
            case Messages.RESPONSE_SIGNIN:
                if (!processingHandledMessage) {
                    WtcLog.info(TAG, "RESPONSE_SIGNIN: onDismiss(msg.obj)");
                    if (msg != null && msg.arg1 == 0) {
                        onDismiss((WSDKResponseModelSignin)msg.obj);
                    } else {
                        onDismiss(msg.arg1);
                    }
                }
                break;
            case Messages.RESPONSE_DISCONNECT:
                // Disconnect notices with an arg1 of zero or below are ignored.
                if (!processingHandledMessage && msg.arg1 > 0) {
                    onDismiss(msg.arg1);
                }
                break;
            case Messages.CHANNELS_AND_ENDPOINTS_READY:
                WtcLog.info(TAG, "CHANNELS_AND_ENDPOINTS_READY: onDismiss(SUCCESS)");
                // 100 is the code the logs label SUCCESS; it always closes the activity.
                onDismiss(100);
                break;
            case Messages.PROXY_LOCATING:
                // Each proxy progress message cancels the pending timeout and posts a fresh one,
                // using the resource interval for its stage.
                if (startedByMainActivity) {
                    restartTimeoutWithInterval(msg, getResources().getInteger(R.integer.connecting_timeout));
                }
                break;
            case Messages.PROXY_CONNECTED:
                if (startedByMainActivity) {
                    restartTimeoutWithInterval(msg, getResources().getInteger(R.integer.connected_timeout));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must return a bundle, so the launching intent has to carry extras; a missing
        // "reconnect" key reads as false.
        mIsReconnect = getIntent().getExtras().getBoolean("reconnect");
        setContentView(R.layout.connecting);
        // Sets mSession, mData and mPreferences, which onResume relies on, and attaches the
        // message handler.
        setUpApplication();
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContext = this;
        startedByMainActivity = getIntent().getBooleanExtra(ActivityMain.TAG, false);

        mConnectingText = (TextView)findViewById(R.id.connecting);

        mConnectingText.setText(getString(R.string.login_overlay_connecting_label));

        mDismiss = (Button)findViewById(R.id.dismiss);
        mDismiss.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Code 7, labelled CANCEL_ONCONNECTING in the logs, requests sign-out and then
                // closes.
                onDismiss(7);
            }
        });

        mLogs = (Button)findViewById(R.id.logs);
        mLogs.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // This button is made visible only in onResume, when the debug preference is on.
                Intent intent = new Intent(mContext, ActivityDebug.class);
                startActivity(intent);
            }
        });

        // The thread must be started before getLooper() can return its looper. The first timeout
        // uses connecting_timeout and a null message, so nothing is cancelled first.
        if (startedByMainActivity) {
            handlerThread.start();
            connectionTimerHandler = new Handler(handlerThread.getLooper());
            restartTimeoutWithInterval(null, getResources().getInteger(R.integer.connecting_timeout));
        }
    }

    @Override
    public void onResume() {
        // The logs button is only ever shown here, never hidden again.
        if (mPreferences.getDebugEnabled()) {
            mLogs.setVisibility(View.VISIBLE);
        }
        super.onResume();
        if (mIsReconnect) {
            mSession.getAnalytics().sendReconnect();
        }
        if (mSession != null) {
            WtcLog.info(TAG, "onResume: mSession.attach(mHandler)");
            // Attaches again on every resume. closeConnectingActivity and onDestroy both detach.
            mSession.attach(mHandler);
            // If the session is already connected, the activity closes with 100 at once instead of
            // waiting for a message.
            if (mSession.isConnected()) {
                WtcLog.info(TAG, "onResume: mSession.isConnected()=true: onDismiss(WtcpConstants.ActivityResultCode.SUCCESS)");
                onDismiss(100);
            } else if (!mSession.isConnected() && !startedByMainActivity && mSession.isStopRequired()) {
                onDismiss(mSession.getMostRecentNoReconnectReason());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSession != null) {
            WtcLog.info(TAG, "onDestroy: mSession.detach(mHandler)");
            mSession.detach(mHandler);
        }
        // If the thread was never started, quit finds no looper and returns false.
        handlerThread.quit();
    }

    @Override
    public void onBackPressed() {
        // The back key acts like the Dismiss button: it signs out and closes with code 7.
        onDismiss(7);
    }

    /**
     * With a message, any pending timeout is cancelled before the new one is posted. A null
     * message is used only for the first post in onCreate, when nothing is pending. For example,
     * after PROXY_CONNECTED, only the connected_timeout delay remains.
     */
    private void restartTimeoutWithInterval(Message msg, int interval) {
        if (msg != null) {
            WtcLog.info(TAG, WaveSessionController.Messages.getName(msg.what) + ": restarting connection timeout (" + interval + "ms)");
            connectionTimerHandler.removeCallbacks(connectionTimerRunnable);
        } else {
            WtcLog.info(TAG, "Re/starting connection timeout (" + interval + "ms)");
        }
        connectionTimerHandler.postDelayed(connectionTimerRunnable, interval);
    }

    /**
     * Compares the alert text with string resources for an exact match, then calls
     * closeConnectingActivity directly. This path skips onDismiss(int), so alert code 5 closes
     * here without requesting sign-out.
     */
    private void onDismiss(WSDKResponseModelSignin responseModel) {

        String alertText = null;
        if (responseModel != null) {
            alertText = responseModel.getAlertText();
        }
        // A null model, a null alert text or an unmatched text closes nothing, and the activity
        // stays open. The last branch compares only the first 20 characters, and texts shorter
        // than 20 characters skip it.
        if (alertText != null) {
            if (alertText.equals(getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD))) {
                WtcLog.info(TAG, "onDismiss: processFailCredentials");
                closeConnectingActivity(1);
            } else if (alertText.equals(getString(R.string.EXCEPTION_HANDLER_LOCATOR_NOT_FOUND))) {
                WtcLog.info(TAG, "onDismiss: processFailServer");
                closeConnectingActivity(2);
            } else if (alertText.equals(getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION))) {
                WtcLog.info(TAG, "onDismiss: processFailData");
                closeConnectingActivity(3);
            } else if (alertText.equals(getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED))) {
                WtcLog.info(TAG, "onDismiss: processUnsolicitedSessionClose (signOut)");
                closeConnectingActivity(5);
            } else if (alertText.equals(getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END))) {
                WtcLog.info(TAG, "onDismiss: processCellCall");
                closeConnectingActivity(4);
            } else if (alertText.equals(getString(R.string.ERROR_PROFILE_ERROR))) {
                WtcLog.info(TAG, "onDismiss: processNoProfiles");
                closeConnectingActivity(6);
            } else if (alertText.equals(getString(R.string.EXCEPTION_HANDLER_PROXY_UNREACHABLE))) {
                WtcLog.info(TAG, "onDismiss: processServerUnreachable");
                closeConnectingActivity(9);
            } else if (alertText.equals(getString(R.string.ERROR_LOGIN_LIMIT_REACHED))) {
                WtcLog.info(TAG, "onDismiss: processLoginLimitReached");
                closeConnectingActivity(14);
            } else if (alertText.equals(getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED))) {
                WtcLog.info(TAG, "onDismiss: processRemoteDisconnect");
                closeConnectingActivity(15);
            } else if (alertText.equals(getString(R.string.ERROR_TALKGROUPPHONELINE_ERROR))) {
                WtcLog.info(TAG, "onDismiss: processNoTalkGroupOrPhoneNumber");
                closeConnectingActivity(16);
            } else if (alertText.length() >= 20 && alertText.substring(0, 20)
                       .equals(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_ERROR_CODE_FORMATTED).substring(0, 20))) {
                // compare only the fixed prefix of the formatted locator error text
                WtcLog.info(TAG, "onDismiss: processServerLocationError");
                closeConnectingActivity(17);
            }
        }
    }

    @SuppressWarnings("UnnecessaryBoxing")
    private void onDismiss(int result) {

        // The activity closes for 100, 1, 5, 6, 7, 9, 14 to 18 and 20 to 24. Only 5 and 7 also
        // request sign-out. Codes 2, 3, 4, 8, 10 to 13, 19 and any others only log, and the
        // activity stays open.
        switch (result) {
            case 100:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=SUCCESS("+result+")");
                closeConnectingActivity(result);
                break;
            case 1:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_CREDENTIALS("+result+")");
                closeConnectingActivity(result);
                break;
            case 2:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_SERVER("+result+") - do nothing");
                break;
            case 3:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_DATA("+result+") - do nothing");
                break;
            case 4:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=CELL_CALL("+result+") - do nothing");
                break;
            case 5:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=SIGN_OUT("+result+")");
                if (mSession != null) {
                    mSession.requestSignout();
                }
                closeConnectingActivity(result);
                break;
            case 6:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_NO_PROFILES("+result+") - do nothing");
            closeConnectingActivity(result);
                break;
            case 7:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=CANCEL_ONCONNECTING("+result+") - do nothing");
                if (mSession != null) {
                    mSession.requestSignout();
                }
                closeConnectingActivity(result);
                break;
            case 8:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=PROFILE_CHANGE("+result+") - do nothing");
                break;
            case 9:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=SERVER_UNREACHABLE("+result+")");
                closeConnectingActivity(result);
                break;
            case 10:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=CLIENT_DISCONNECTED("+result+") - do nothing");
                break;
            case 11:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=PERSON_GONE("+result+") - do nothing");
                break;
            case 12:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=CLIENT_HANGUP("+result+") - do nothing");
                break;
            case 13:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=REMOTE_HANGUP("+result+") - do nothing");
                break;
            case 14:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_LIMIT_REACHED("+result+") - do nothing");
                closeConnectingActivity(result);
                break;
            case 15:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=REMOTE_DISCONNECT("+result+")");
                closeConnectingActivity(result);
                break;
            case 16:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=NO_TALKGROUP_OR_PHONENUMBER("+result+")");
                closeConnectingActivity(result);
                break;
            case 17:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_LOCATOR("+result+")");
                closeConnectingActivity(result);
                break;
            case 24:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_PROXY_LOCATOR_UPGRADE("+result+")");
                closeConnectingActivity(result);
                break;
            case 18:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=CONNECTION_TIMEOUT("+result+")");
                closeConnectingActivity(result);
                break;
            case 21:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_CLOUD_LOCATOR_CREDENTIALS(" + result + ")");
                closeConnectingActivity(result);
                break;
            case 22:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_CLOUD_LOCATOR_NO_VOICESTACK_ACCESS(" + result + ")");
                closeConnectingActivity(result);
                break;
            case 23:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_CLOUD_LOCATOR_NO_VOICESTACK_DEFINED(" + result + ")");
                closeConnectingActivity(result);
                break;
            case 20:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: ActivityResultCode=FAIL_CLOUD_LOCATOR_TIMEOUT(" + result + ")");
                closeConnectingActivity(result);
                break;
            default:
                WtcLog.info(TAG, "RESPONSE_DISCONNECT: onDismiss: UNHANDLED RESPONSE_DISCONNECT error: ActivityResultCode="+result+" - do nothing");
        }
    }

    private void closeConnectingActivity(int result) {
        // Set first, so RESPONSE_SIGNIN and RESPONSE_DISCONNECT messages already queued on the
        // handler cannot dismiss again.
        processingHandledMessage = true;
        // Cancels the pending timeout so it cannot sign out after the activity has closed with
        // another result.
        connectionTimerHandler.removeCallbacks(connectionTimerRunnable);
        // Passing 0 for both animations turns off the finish transition.
        overridePendingTransition(0, 0);
        WtcLog.info(TAG, "closeConnectingActivity: mSession.detach(mHandler)");
        // Detaches before finishing so no further session messages reach this activity.
        mSession.detach(mHandler);
        // The result must be set before finish() for the caller to receive it.
        setResult(result);
        finish();
    }

    private void setUpApplication() {
        // The cast requires the application object to be an ApplicationWave.
        ApplicationWave app = (ApplicationWave)getApplication();
        mSession = app.getSession();

        if (mSession != null) {
            WtcLog.info(TAG, "setUpApplication: mSession.attach(mHandler)");
            mSession.attach(mHandler);
        }

        // mData and mPreferences both come from the session controller.
        mData = mSession.getDataController();
        mPreferences = (Preferences)mSession.getPreferences();
    }

    public void setIsReconnect(boolean reconnect) {
        // This affects analytics only if it is called before onResume runs.
        mIsReconnect = reconnect;
    }
}
