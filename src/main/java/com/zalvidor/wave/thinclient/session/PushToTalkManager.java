/*
 * Tracks push-to-talk for one client session, for both channel talk and private calls. It turns
 * button presses into server requests, and server replies into sounds, microphone actions and UI
 * state. Presses come from doPushToTalk, buttonPress and wearable messages, while session
 * notifications and the delayed messages this class queues are handled in handleMessage. A normal
 * press runs ON request, server grant, grant tone, microphone open, then Speaking; a release runs
 * microphone close, a short delay, then the OFF request. Two states are kept side by side:
 * PushToTalkState with its text for the UI, and an int manager state that drives the trying and
 * error sounds and the connecting timeout.
 */
package com.zalvidor.wave.thinclient.session;

import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcClientPhoneLine;
import com.zalvidor.wave.thinclient.WtcFeatureCapabilities;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.data.WaveEndpointModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages push-to-talk state, including communication with the {@link WaveSessionController} and {@link WavePlatformManager}.
 */
public class PushToTalkManager implements MessageApi.MessageListener {

    private static final String TAG = WtcLog.TAG(PushToTalkManager.class);

    private static final String LINEFEED = WaveUtils.LINEFEED;

    // Keys of the PTT press info sent by the wearable
    private static final String WEARABLE_PTT_STATE_PATH = "/ptt_state";
    /**
     * Keys read from the DataMap carried by a wearable message on WEARABLE_PTT_STATE_PATH. When
     * isgroup is true the id is parsed as a short channel identifier, so it must be a decimal
     * number in short range.
     */
    private static final String WEARABLE_PTTPRESS_KEY = "pttpressed";
    private static final String WEARABLE_ISGROUP_KEY = "isgroup";
    private static final String WEARABLE_ID_KEY = "id";

    private boolean isInTryingState = false;
    private boolean isInConnectingState = false;
    /**
     * Set through disablePTTForTexting. While true, doPushToTalk reports an error instead of
     * pressing, and doPushToTalkPress clears it only when a press arrives with the physical button
     * held.
     */
    private boolean isInTextingMode = false;
    private boolean isSelfExternalButtonError = false;
    /**
     * Keeps onPushToTalkStopped from requesting a second microphone close. It is set when a close
     * is requested and cleared when the close completes or a new open starts.
     */
    private boolean attemptingToCloseMic = false;
    /**
     * Set only by the MSG_PRIVATE_CALL_CONNECTED notification, and cleared by the hang-up
     * notification and by reset. While it is true, setEndpoint refuses to clear the endpoint and
     * buttonPress treats a release as a return to PRIVATECALL_NOT_PRESSED.
     */
    private boolean isInConnectedPrivateCall = false;
    /**
     * True while a channel press came from the wearable. Every microphone open and close in this
     * class is skipped while it is set, and mIsMicrophoneOpeningOrOpen is then set to false on the
     * grant.
     */
    private boolean usingMicrophoneInputFromWearable = false;

    /**
     * Makes MSG_FIRST_CONNECTING_SENT arm the 15 second timeout at most once.
     * clearSoundsAndCallbacks resets it so the next connecting attempt can arm it again.
     */
    private boolean connectingHandlerSet = false;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs this object, which may differ from the looper given to the constructor.
     */
    private Handler mConnectingHandler = new Handler();
    private Runnable mConnectingRunnable = new Runnable() {
        @Override
        public void run() {
            // When the connecting timeout fires, the session is asked to send a private call
            // hang-up notification with arg1 set to 1. processPrivateCallState then clears
            // isInConnectedPrivateCall and returns the manager state to NOT_PRESSED.
            mSession.sendMessage(MSG_PRIVATE_CALL_HANGUP, 1, 0, null);
        }
    };

    // Whether or not a particular error sound is playing
    private boolean errorSoundIsPlaying;

    // Buttons on the phone
    private boolean buttonPressed;

    // Attributes to keep track of who initiated a call
    private Boolean selfStartedCall;
    /**
     * Remote party name, taken from an offer before a call connects or from an incoming call when
     * it connects. It is only read back through getRemoteName.
     */
    private String mRemoteName;

    /**
     * Each flag marks that an OFF request was already sent for the current talk.
     * privateCallTalkOffSent stops onPttOffDelayElapsed from sending a second private call OFF,
     * and channelTalkOffSent tells onSoundCompleted whether the error tone still has to trigger a
     * channel OFF.
     */
    private boolean privateCallTalkOffSent = false;
    private boolean channelTalkOffSent = false;

    /**
     * Handles PTT state from a paired wearable, and only group messages act. A press selects the
     * channel with the given id, clearing the endpoint both here and in preferences, marks the
     * input as wearable and presses as ExternalButton. A release acts only while a press is
     * active. Messages on other paths, or with isgroup false, are ignored.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(WEARABLE_PTT_STATE_PATH)) {
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
            boolean pttPressed = dataMap.getBoolean(WEARABLE_PTTPRESS_KEY);
            String id = dataMap.getString(WEARABLE_ID_KEY);

            // Wearable reported PTT action on a channel
            if (dataMap.getBoolean(WEARABLE_ISGROUP_KEY)) {
                if (pttPressed) {
                    WtcClient client = mSession.getClient();
                    if (client != null) {
                        WtcClientChannelManager channelManager = client.getChannelManager();
                        if (channelManager != null) {
                            // Short.valueOf throws NumberFormatException for a non-numeric or
                            // out-of-range id. An unknown channel leaves the earlier selection in
                            // place, and buttonPress and doPushToTalk still run below.
                            WtcClientChannel channel = channelManager.getChannel(Short.valueOf(id));
                            if (channel != null) {
                                WaveChannelModel channelModel = new WaveChannelModel(channel);
                                // The endpoint is cleared before the channel is set, because
                                // doPushToTalkPress sends a press to an endpoint before a channel.
                                // setEndpoint(null) has no effect while a private call is
                                // connected, so in that case the press still goes to the call.
                                mPreferences.setSelectedEndpoint(null);
                                mPreferences.setSelectedChannel(channelModel);
                                setEndpoint(null);
                                setChannel(channelModel);
                                usingMicrophoneInputFromWearable = true;
                            }
                        }
                    }

                    // Start Channel PTT TX
                    buttonPress(true);
                    // buttonPress must run first, because doPushToTalkPress reads buttonPressed to
                    // choose GROUPCALL_PRESSED_CONNECTING over NOT_PRESSED_CONNECTING.
                    doPushToTalk(PushToTalkInputSource.ExternalButton, true);
                } else {
                    if (isPTTPressed()) {
                        // Stop Channel PTT TX
                        buttonPress(false);
                        doPushToTalk(PushToTalkInputSource.ExternalButton, false);
                        // The in-memory channel selection is dropped after a wearable release,
                        // while the channel saved to preferences on the press stays.
                        setChannel(null);
                        usingMicrophoneInputFromWearable = false;
                    }
                }
            }

        }
    }

    /**
     * Manager state values held in mCurrentState. The three _CONNECTING values count as
     * connecting, GROUPCALL_PRESSED and PRIVATECALL_PRESSED count as talking, and RESET is only
     * ever stored in mErrorState.
     */
    public static final int GROUPCALL_PRESSED_CONNECTING = 2;
    public static final int PRIVATECALL_PRESSED_CONNECTING = 3;
    public static final int NOT_PRESSED_CONNECTING = 1;
    public static final int GROUPCALL_PRESSED = 4;
    public static final int PRIVATECALL_PRESSED = 5;
    public static final int PRIVATECALL_NOT_PRESSED = 6;
    public static final int ERROR_PRESSED = 7;
    public static final int RESET = 8;
    public static final int NOT_PRESSED = 0;

    /**
     * Written only through setPushToTalkManagerState, so the sound, timeout and microphone side
     * effects there run on every change.
     */
    int mCurrentState;
    /**
     * Latches ERROR_PRESSED until buttonPress sees a release with a channel selected. reset sets
     * it back to RESET.
     */
    int mErrorState;

    /**
     * Id of the endpoint that was replaced when setEndpoint switched between two non-null
     * endpoints.
     */
    private String mLastSelectedEndpointIdentifier;

    /**************** Handler Message Methods **************************/

    protected void handleMessage(Message msg) {
        // Dispatches every message that reaches mHandler, on the looper given to the constructor.
        // The casts of msg.obj expect the matching session event or PushToTalkObject for each id,
        // and a different type throws ClassCastException.
        switch (msg.what) {
            // Received when PTT TX on a channel stops
            case MSG_CHANNEL_TALK_STOP:
                onChannelTalkStopped((WaveSessionEvent.WaveSessionEventChannelTalkStopped) msg.obj);
                break;

            // Private call notifications sent by the session are processed in processPrivateCallState()
            case MSG_PRIVATE_CALL_INCOMING:
            case MSG_PRIVATE_CALL_MAKE:
            case MSG_PRIVATE_CALL_MAKE_ERROR:
            case MSG_PRIVATE_CALL_OFFER:
            case MSG_PRIVATE_CALL_CONNECTED:
            case MSG_PRIVATE_CALL_HANGUP:
            case MSG_PRIVATE_CALL_PUSH_TO_TALK:
                processPrivateCallState(msg);
                break;
            case MSG_SHOW_VISUAL_TRYING:
                // The trying sound only plays while the manager is still connecting. Another
                // trying message is queued only by onSoundCompleted or by
                // setPushToTalkManagerState, so the cycle ends once the state leaves connecting.
                if (isInConnectingState()) {
                    mPlatformManager.soundPlayPttTryingAndVibrate();
                }
                break;

            // Microphone has opened
            case MSG_PUSH_TO_TALK_SUCCESS:
                // arg1 is expected to be 0 or 1, and any non-zero value counts as unsolicited.
                boolean unsolicitedSuccess = msg.arg1 == 0 ? false : true;
                PushToTalkObject successObject = (PushToTalkObject) msg.obj;
                onMicrophoneOpened(unsolicitedSuccess, successObject);
                break;
            // attemptingToCloseMic is cleared before onMicrophoneClosed re-enters the stop logic,
            // so a later stop can close the microphone again.
            case MSG_PRIVATE_CALL_PUSH_TO_TALK_COMPLETE:
                // Microphone has closed
                attemptingToCloseMic = false;
                boolean unsolicitedStop = msg.arg1 == 0 ? false : true;
                PushToTalkObject stopObject = (PushToTalkObject) msg.obj;
                onMicrophoneClosed(unsolicitedStop, stopObject);
                break;
            // Arrives PTT_OFF_DELAY_MS after the microphone closed. onPttOffDelayElapsed then
            // sends the OFF request for the given target.
            case MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED:
                boolean unsolicitedOff = msg.arg1 == 0 ? false : true;
                PushToTalkObject offObject = (PushToTalkObject) msg.obj;
                onPttOffDelayElapsed(unsolicitedOff, offObject);
                break;
            case MSG_HANG_UP_PRIVATE_CALL:

                // Private call inactivity check. The call is hung up only if the manager is
                // neither talking nor receiving audio; otherwise the timeout is cancelled, and a
                // new one starts only from onPhoneCallPushToTalk.
                if (!isInTalkingState() && !mSession.isAudioStreaming()) {
                    WtcLog.debug(TAG, "PrivateCallInactivityTimeout: MSG_HANG_UP_PRIVATE_CALL");
                    hangupPrivateCallOnTimeout();
                } else {
                    // Still talking or receiving audio; keep the call
                    WtcLog.debug(TAG, "HandleMessage(MSG_HANG_UP_PRIVATE_CALL): cancelInactivityTimeout()");
                    mPrivateCallInactivityTimeout.cancelInactivityTimeout();

                }
                break;
            case MSG_SET_ERROR_PRESSED:
                // arg1 1 marks the error tone as playing and any other value clears it.
                // sendErrorPlayingMessageToHandler only ever posts arg1 1.
                if (msg.arg1 == 1)
                    errorSoundIsPlaying = true;
                else
                    errorSoundIsPlaying = false;
                break;

            case MSG_FIRST_CONNECTING_SENT:

                // A second MSG_FIRST_CONNECTING_SENT before clearSoundsAndCallbacks runs is
                // ignored, so the 15 second deadline counts from the first one.
                if (!connectingHandlerSet) {
                    connectingHandlerSet = true;
                    mConnectingHandler.postDelayed(mConnectingRunnable, 15 * 1000);
                }
                break;

            case MSG_ERROR_SOUND_COMPLETED:
                // arg1 carries the R.raw id of the sound that finished, which onSoundCompleted
                // compares against four known sounds.
                onSoundCompleted(msg.arg1);
                break;

            /**
             * Stop the connecting sounds when an IM is sent to the selected endpoint.
             */
            case MSG_SEND_ENDPOINT_IM:
                WSDKPersonModel personModel = (WSDKPersonModel) msg.obj;

                // The connecting sounds and timeout are cleared only when the IM target's
                // identifier matches the selected endpoint id, ignoring case. The manager state
                // itself is not changed.
                if (mSelectedEndpoint != null && mSelectedEndpoint.getId() != null
                        && personModel != null && personModel.getIdentifier() != null
                        && mSelectedEndpoint.getId().equalsIgnoreCase(personModel.getIdentifier())) {

                    clearSoundsAndCallbacks();
                }

                break;

        }
    }

    /**
     * What to do when a sound finished playing. For the error tone, either stop vibration, or if the user
     * pressed the button while an error was playing, play the error sound again with vibration.
     *
     * @param res the R.raw file that finished
     */
    private void onSoundCompleted(int res) {

        // Error tone finished. Any channel OFF that is still pending is sent first, and then the
        // code decides whether the tone repeats.
        if (res == R.raw.ptt_error_tps) {

            // channelTalkOffSent is consumed here. If the OFF was already sent, the flag is
            // cleared so the next error tone sends again; otherwise onPttOffDelayElapsed sends the
            // OFF for mCurrentPushToTalkObject.
            if (!channelTalkOffSent) {
                onPttOffDelayElapsed(false, mCurrentPushToTalkObject);
            } else {
                channelTalkOffSent = false;
            }

            // Still in ERROR_PRESSED with the tone marked as stopped, so the tone is replayed.
            // Holding the button after an error therefore loops the tone.
            if (mCurrentState == ERROR_PRESSED && !errorSoundIsPlaying) {
                WtcLog.info(TAG, "mCurrentState==ERROR_PRESSED && errorSoundIsPlaying==false, play error sound");
                mPlatformManager.soundPlayPttErrorAndVibrate();
            } else if (mCurrentState != ERROR_PRESSED && errorSoundIsPlaying) {
                WtcLog.info(TAG, "mCurrentState==" + getPushToTalkManagerStateText(mCurrentState) + " && " +
                					  "errorSoundIsPlaying==true && buttonPressed==" + buttonPressed);
                if (buttonPressed) {
                    setPushToTalkManagerState(ERROR_PRESSED);
                    mPlatformManager.soundPlayPttErrorAndVibrate();
                } else {
                    setPushToTalkManagerState(PushToTalkManager.NOT_PRESSED);
                    mPlatformManager.stopAllLoopingSoundAndVibration();
                }
            } else {
                WtcLog.info(TAG, "onSoundCompleted(ErrorSound): mCurrentState==" + getPushToTalkManagerStateText(mCurrentState) + " && errorSoundIsPlaying==" + errorSoundIsPlaying + " && buttonPressed==" + buttonPressed);
            }
        } else if (res == R.raw.ptt_trying) {

            // Private call not yet connected, or still connecting: schedule the trying sound again
            if ((!getIsInConnectedPrivateCall()) && mCurrentState == PushToTalkManager.PRIVATECALL_NOT_PRESSED || mCurrentState == PushToTalkManager.PRIVATECALL_PRESSED_CONNECTING) {

                // Queues the next trying message PTT_TRYING_PERIOD_MS (1200 ms) later. When it
                // arrives, the sound plays only if the manager is still connecting.
                mSession.sendMessageDelayed(MSG_SHOW_VISUAL_TRYING, 0, 0, null, PTT_TRYING_PERIOD_MS);

            } else // Connected private call, still connecting PTT while the button is held
                if (isInConnectingState() && getIsInConnectedPrivateCall() && buttonPressed) {

                    mSession.sendMessageDelayed(MSG_SHOW_VISUAL_TRYING, 0, 0, null, PTT_TRYING_PERIOD_MS);

                } else // Channel PTT still connecting while the button is held
                    if (mSelectedChannel != null && buttonPressed && mCurrentState == GROUPCALL_PRESSED_CONNECTING) {

                        mSession.sendMessageDelayed(MSG_SHOW_VISUAL_TRYING, 0, 0, null, PTT_TRYING_PERIOD_MS);

                    }
        } else if (res == R.raw.ptt_rx_outro_tps) {
            // After the receive outro, an Error state is applied again with its current text, so
            // the session receives a fresh state change.
            if (mPushToTalkState == PushToTalkState.Error) {
                setPushToTalkState(this.mPushToTalkState, this.mPushToTalkStateText);
            }
        } else if (res == R.raw.ptt_grant) {

            // The grant tone has to finish before the microphone opens.
            // onPttOnSoundSuccessCompleted ignores this if PTT was turned off in the meantime.
            onPttOnSoundSuccessCompleted(mCurrentPushToTalkObject);

        }
    }

    /*********** Constructors ***************/

    public PushToTalkManager(EndpointModeManager endpointModeManager, WavePlatformManager platformManager, WaveSessionController sessionManager) {
        // Uses the main looper, so every handler message is processed on the application's main
        // thread.
        this(endpointModeManager, platformManager, sessionManager, Looper.getMainLooper());
    }

    /**
     * Checks the dependencies, then wires the handler to this object's handleMessage and registers
     * it with the session. platformManager is dereferenced at once to read the preferences, so a
     * null one throws NullPointerException. reset runs last because it needs the handler, the
     * session and both PTT targets.
     */
    public PushToTalkManager(final EndpointModeManager endpointModeManager, WavePlatformManager platformManager, WaveSessionController sessionManager, Looper looper) {
        if (endpointModeManager == null) {
            throw new IllegalArgumentException("endpointModeManager cannot be null");
        }
        if (sessionManager == null) {
            throw new IllegalArgumentException("sessionManager cannot be null");
        }
        if (looper == null) {
            throw new IllegalArgumentException("looper cannot be null");
        }

        mEndpointModeManager = endpointModeManager;
        mPlatformManager = platformManager;
        mSession = sessionManager;
        mPreferences = mPlatformManager.getPreferences();

        mHandler = new WtcWeakReferenceHandler<PushToTalkManager>(looper, this) {
            @Override
            protected void handleMessage(PushToTalkManager pushToTalkManager, Message msg) {
                pushToTalkManager.handleMessage(msg);
            }
        };

        // Registers mHandler with the session, so the session's notifications reach handleMessage.
        mSession.attach(mHandler);

        mPrivateCallInactivityTimeout = new PrivateCallInactivityTimeout(mSession, mHandler);

        mPushToTalkChannel = new PushToTalkChannel();
        mPushToTalkEndpoint = new PushToTalkEndpoint();

        reset();
    }

    /**
     * Returns the manager to idle. It removes pending OFF, trying and id 615 messages, and plays
     * the error tone if a private call or channel talk was active. It then drops both targets and
     * all press and microphone flags, and sets Disconnected with NOT_PRESSED. The selected channel
     * and endpoint are kept, and no OFF request is sent to the server.
     */
    public void reset() {

        WtcLog.info(TAG, "+reset()");

        mHandler.removeMessages(MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED);
        mHandler.removeMessages(MSG_SHOW_VISUAL_TRYING);
        mHandler.removeMessages(615);

        // Play the error tone if we are trying to talk or in a conversation right now.
        if (getIsInEndpointMode()) {
            // With an endpoint selected, the tone plays only if a call object exists, and the
            // channel check is skipped.
            if (getIsInPrivateCall()) {
                mPlatformManager.soundPlayPttErrorAndVibrate();
            }
        } else if (mSelectedChannel != null && getIsTalkingOnChannel(mSelectedChannel)) {
            // getIsTalkingOnChannel requires GROUPCALL_PRESSED, so a channel press that is still
            // connecting plays no tone here.
            mPlatformManager.soundPlayPttErrorAndVibrate();
        }

        // The final target objects are reused, so their fields are cleared instead of the objects
        // being replaced.
        mPushToTalkChannel.mChannel = null;
        mPushToTalkEndpoint.mPrivateLine = null;
        mPushToTalkEndpoint.mPrivateCall = null;
        mPushToTalkEndpoint.mIsCallMakeConnected = false;
        mPushToTalkEndpoint.mWasCallOfferConnected = false;

        mCurrentPttOnInputSource = PushToTalkInputSource.None;
        mCurrentPushToTalkObject = null;

        mPushToTalkStateText = null;

        mIsPressed = false;
        mTimePushToTalkPressStartMs = null;
        mIsPushToTalkOningOrOn = false;
        mIsMicrophoneOpeningOrOpen = false;
        mWasMicrophoneOpened = false;
        mTimePushToTalkReleaseStartMs = null;
        mIsPushToTalkOffing = false;

        setPushToTalkState(PushToTalkState.Disconnected, null);
        // Entering NOT_PRESSED also clears the trying messages and the connecting timeout. It may
        // close an open microphone without a callback if the session is connected.
        setPushToTalkManagerState(PushToTalkManager.NOT_PRESSED);
        isInConnectedPrivateCall = false;
        channelTalkOffSent = false;
        privateCallTalkOffSent = false;
        // With mErrorState at RESET, a later release no longer forces NOT_PRESSED through the
        // channel branch of buttonPress.
        mErrorState = RESET;

        WtcLog.info(TAG, "-reset()");
    }

    /**
     * Multi-line debug dump. The mLastPttOnInputSource label prints the value of
     * mCurrentPttOnInputSource.
     */
    @Override
    public String toString() {
        return WtcString.getShortClassName(this) + LINEFEED +
                "{" + LINEFEED +
                "  mLastPttOnInputSource         = " + mCurrentPttOnInputSource + ";" + LINEFEED +
                "  mCurrentPushToTalkObject      = " + mCurrentPushToTalkObject + ";" + LINEFEED +
                "  mPushToTalkState              = " + mPushToTalkState + ";" + LINEFEED +

                "  mPushToTalkStateText          = " + WtcString.quote(mPushToTalkStateText) + ";" + LINEFEED +

                "  mIsPressed                    = " + mIsPressed + ";" + LINEFEED +
                "  mTimePushToTalkPressStartMs   = " + mTimePushToTalkPressStartMs + ";" + LINEFEED +
                "  mIsPushToTalkOningOrOn        = " + mIsPushToTalkOningOrOn + ";" + LINEFEED +
                "  mIsMicrophoneOpeningOrOpen    = " + mIsMicrophoneOpeningOrOpen + ";" + LINEFEED +
                "  mWasMicrophoneOpened          = " + mWasMicrophoneOpened + ";" + LINEFEED +
                "  mTimePushToTalkReleaseStartMs = " + mTimePushToTalkReleaseStartMs + ";" + LINEFEED +
                "  mIsPushToTalkOffing           = " + mIsPushToTalkOffing + ";" + LINEFEED +

                "  getIsInEndpointMode()         = " + getIsInEndpointMode() + ";" + LINEFEED +
                "  mSelectedChannel              = " + mSelectedChannel + ";" + LINEFEED +
                "  mSelectedEndpoint             = " + mSelectedEndpoint + ";" + LINEFEED +
                "};" + LINEFEED;
    }

    /***************** Init and Handler Variables ***********************/

    private final static int CONNECTING_DELAY_MS = 15 * 1000; // 15 seconds of connecting
    private final static int PTT_TRYING_PERIOD_MS = 1200; // Interval between repeats of the trying sound
    private final static int PTT_TRYING_DELAY_MS = 1200; // On PTT press, amount of time to delay before playing connecting sound over/repeatedly
    private final static int PTT_OFF_DELAY_MS = 150; // Delay after mic closes, before sending PTT Off request to server

    /**
     * Reusable PTT targets. The channel target holds the channel being talked on; the endpoint
     * target holds the phone line, the call and how it connected. mCurrentPushToTalkObject points
     * at one of them while a PTT is in progress.
     */
    private final PushToTalkChannel mPushToTalkChannel;
    private final PushToTalkEndpoint mPushToTalkEndpoint;
    private final EndpointModeManager mEndpointModeManager;
    private final PrivateCallInactivityTimeout mPrivateCallInactivityTimeout;
    private final WavePlatformManager mPlatformManager;
    private final WaveSessionController mSession;
    private final WtcWeakReferenceHandler<PushToTalkManager> mHandler;
    private final WSDKPreferences mPreferences;

    /**
     * Selections that decide the target of the next press. doPushToTalkPress sends a press to a
     * selected endpoint or a held call before it considers a channel.
     */
    private WaveChannelModel mSelectedChannel;
    private WaveEndpointModel mSelectedEndpoint;

    /**
     * Source that started the current press. doPushToTalkRelease ignores releases from any other
     * source until this returns to None.
     */
    private PushToTalkInputSource mCurrentPttOnInputSource;
    /**
     * Target of the PTT in progress, or null when there is none or the ON request failed.
     */
    private PushToTalkObject mCurrentPushToTalkObject;

    /**
     * UI-facing state and its text, changed through setPushToTalkState, which notifies the
     * session. The one exception is a direct write of Error in onChannelTalkStopped.
     */
    private PushToTalkState mPushToTalkState;
    private String mPushToTalkStateText;

    /**
     * Press lifecycle flags. mIsPressed is the PTT press, and OningOrOn is set once an ON request
     * has any transaction id, including -1. Offing is set while an OFF is outstanding,
     * MicrophoneOpeningOrOpen runs from the open request until the close callback, and
     * WasMicrophoneOpened makes the OFF wait PTT_OFF_DELAY_MS.
     */
    private boolean mIsPressed;
    /**
     * Press and release start times, used only to log how long the microphone open and close took.
     */
    private Long mTimePushToTalkPressStartMs;
    private boolean mIsPushToTalkOningOrOn;
    private boolean mIsMicrophoneOpeningOrOpen;
    private boolean mWasMicrophoneOpened;
    private Long mTimePushToTalkReleaseStartMs;
    private boolean mIsPushToTalkOffing;

    /****************** Message Variables ************************************************/

    /**
     * Message ID for "Channel talk stopped"
     * <p/>
     * Obj: {@link WaveSessionEvent.WaveSessionEventChannelTalkStopped}.
     */
    private static final int MSG_CHANNEL_TALK_STOP = 113;

    /**
     * Message IDs for the private call notifications sent by the session.
     *
     * @see {@link #processPrivateCallState(Message)}
     */
    private static final int MSG_PRIVATE_CALL_MAKE = 119;
    private static final int MSG_PRIVATE_CALL_MAKE_ERROR = 120;
    private static final int MSG_PRIVATE_CALL_CONNECTED = 121;
    private static final int MSG_PRIVATE_CALL_OFFER = 122;
    private static final int MSG_PRIVATE_CALL_HANGUP = 123;
    private static final int MSG_PRIVATE_CALL_PUSH_TO_TALK = 124;
    private static final int MSG_PRIVATE_CALL_INCOMING = 448;

    /**
     * Message ID sent to the session when the push to talk state changed
     */
    private static final int MSG_STATE_CHANGE = 200;

    /**
     * Message IDs sent to the session when PTT fails, is granted or is released.
     * <p/>
     * Arg1: ordinal of the current {@link PushToTalkInputSource} (where given)
     */
    private static final int MSG_PUSH_TO_TALK_INVALID = 444;
    private static final int MSG_PUSH_TO_TALK_GRANT = 445;
    /**
     * The release message always carries 0 in arg1, and some sends of the invalid message also
     * pass 0 instead of the source ordinal.
     */
    private static final int MSG_PUSH_TO_TALK_RELEASE = 446;

    /**
     * Message ID received when an IM was sent to an endpoint
     * <p/>
     * Obj: {@link WSDKPersonModel}.
     */
    private static final int MSG_SEND_ENDPOINT_IM = 916;

    /**
     * Message ID for "The PTT Visual Trying" cycle
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_SHOW_VISUAL_TRYING = 610;

    /**
     * Message ID for "Microphone opened" after the PTT grant
     * <p/>
     * Arg1: Unsolicited status {@code 0=false 1=true}
     * Obj: Any {@link PushToTalkObject}.
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_PUSH_TO_TALK_SUCCESS = 612;

    /**
     * Message ID for "Microphone Closed"
     * <p/>
     * Arg1: Unsolicited status {@code 0=false 1=true}
     * Obj: Any {@link PushToTalkObject}.
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_PRIVATE_CALL_PUSH_TO_TALK_COMPLETE = 613;

    /**
     * Message ID to delay after mic closes, before sending PTT Off request to the server
     * <p/>
     * Arg1: Unsolicited status {@code 0=false 1=true}
     * Obj: Any {@link PushToTalkObject}.
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED = 614;

    /**
     * Message ID used when we want to determine whether or not to hang up a private call,
     * given the conditions at the time the message arrives.
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_HANG_UP_PRIVATE_CALL = 616;

    /**
     * Message ID used to set the field for if an error sound is playing or not
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_SET_ERROR_PRESSED = 617;

    /**
     * Message ID used to start the connecting timer
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_FIRST_CONNECTING_SENT = 618;

    /**
     * Message ID used to check for what sound just completed from the SoundPlayer
     *
     * @see {@link #handleMessage(Message)}
     */
    private static final int MSG_ERROR_SOUND_COMPLETED = 619;

    /******************************* Enums ************************/

    public static enum PushToTalkState {
        /**
         * setPushToTalkState maps Normal and InPrivateCall to the push_to_talk text, Ptt_Trying
         * and Calling to ptt_on_requesting, and Speaking to ptt_talking. Disconnected and Error
         * get no default text.
         */
        Disconnected,
        Normal,
        Ptt_Trying,
        Speaking,
        InPrivateCall,
        Calling,
        Error
    }

    public static enum PushToTalkInputSource {
        /**
         * None means no press is active, and doPushToTalkRelease then accepts a release from any
         * source.
         */
        None,
        TouchScreenUiView,
        ExternalButton
    }

    /*************************** Methods *******************************/

    public WaveChannelModel getSelectedChannel() {
        return mSelectedChannel;
    }

    /**
     * Set the current background channel for TX before the PTT button is pressed.
     *
     * @param selectedChannel The channel for which to open the microphone.
     */
    public void setChannel(WaveChannelModel selectedChannel) {

        // The value is not compared with the current one, so every call sends MSG_STATE_CHANGE,
        // including setting the same channel or null.
        mSelectedChannel = selectedChannel;
        String selectedChannelStr = (selectedChannel != null) ? selectedChannel.toString() : "null";
        WtcLog.info(TAG, "setChannel: mSelectedChannel=" + selectedChannelStr);

        mSession.sendMessage(MSG_STATE_CHANGE, 0, 0, null);
    }

    /**
     * Returns the selectedEndpoint, or if in a private call that the current user originated,
     * returns the SelectedEndpoint from the {@link com.zalvidor.wave.thinclient.data.WSDKPreferences}.
     *
     * @return the endpoint to call
     */
    public WaveEndpointModel getSelectedOrPreferenceSelectedEndpoint() {
        WaveEndpointModel selectedEndpoint;

        // Only an outgoing call in progress uses the endpoint from preferences. With no call, or
        // with an incoming one, the live selection is returned, and it may be null.
        if (mPushToTalkEndpoint.mPrivateCall == null || !mPushToTalkEndpoint.mPrivateCall.getIsOutgoingCall()) {
            selectedEndpoint = mSelectedEndpoint;
        } else {
            selectedEndpoint = mPreferences.getSelectedEndpoint();
        }
        return selectedEndpoint;
    }

    public WaveEndpointModel getSelectedEndpoint() {
        return mSelectedEndpoint;
    }

    /**
     * Sets the endpoint that the next press will call and notifies the session. Clearing with null
     * is refused while a private call is connected, so the call keeps its endpoint; a non-null
     * value is always accepted. When switching between two endpoints, the old id is recorded
     * first.
     */
    public void setEndpoint(WaveEndpointModel selectedEndpoint) {

        // If we are switching from one endpoint to another, need to keep
        // track of the last endpoint

        if (selectedEndpoint != null && mSelectedEndpoint != null) {
            mLastSelectedEndpointIdentifier = mSelectedEndpoint.getId();
        }

        // Don't let the selectedEndpoint get cleared while in a call

        if (selectedEndpoint != null || !isInConnectedPrivateCall) {

            mSelectedEndpoint = selectedEndpoint;
            String selectedEndpointStr = (selectedEndpoint != null) ? selectedEndpoint.toString() : "null";
            WtcLog.info(TAG, "setEndpoint: WaveEndpointModel=" + selectedEndpointStr);

            mSession.sendMessage(MSG_STATE_CHANGE, 0, 0, null);
        }
    }

    /**
     * Endpoint mode is derived only from mSelectedEndpoint.
     */
    public boolean getIsInEndpointMode() {
        return mSelectedEndpoint != null;
    }

    public String getPushToTalkStateText() {
        return mPushToTalkStateText;
    }

    /**
     * Resolves the resource id to text. An id of -1 means no text, so the String overload picks
     * the default text for the state.
     */
    private void setPushToTalkState(PushToTalkState pushToTalkState, int pushToTalkStateTextResourceId) {
        String pushToTalkStateText = (pushToTalkStateTextResourceId != -1)
                ? mPlatformManager.getString(pushToTalkStateTextResourceId)
                : null;

        setPushToTalkState(pushToTalkState, pushToTalkStateText);
    }

    /**
     * Stores the UI state and uses a default text for the state when none is given, then always
     * sends MSG_STATE_CHANGE. Entering InPrivateCall also clears mIsPressed and stops looping
     * sounds and vibration.
     */
    private void setPushToTalkState(PushToTalkState pushToTalkState, String pushToTalkStateText) {

        WtcLog.debug(TAG, "setPushToTalkState(pushToTalkState=" + pushToTalkState + ", pushToTalkStateText=" + WtcString.quote(pushToTalkStateText) + ")");

        mPushToTalkState = pushToTalkState;

        // Null and empty text both count as missing. For example, Speaking with null becomes the
        // ptt_talking string, while Error with null stays null.
        if (WtcString.isNullOrEmpty(pushToTalkStateText)) {
            int pushToTalkStateTextResourceId = -1;
            switch (pushToTalkState) {
                case Disconnected:
                case Error:
                    break;
                case Normal:
                case InPrivateCall: {
                    pushToTalkStateTextResourceId = R.string.push_to_talk;
                    break;
                }
                case Ptt_Trying:
                case Calling: {
                    pushToTalkStateTextResourceId = R.string.ptt_on_requesting;
                    break;
                }
                case Speaking: {
                    pushToTalkStateTextResourceId = R.string.ptt_talking;
                    break;
                }
                default: {
                    break;
                }
            }

            pushToTalkStateText = (pushToTalkStateTextResourceId != -1)
                    ? mPlatformManager.getString(pushToTalkStateTextResourceId)
                    : null;
        }

        mPushToTalkStateText = pushToTalkStateText;

        switch (mPushToTalkState) {
            case InPrivateCall: {
                mIsPressed = false;
                mPlatformManager.stopAllLoopingSoundAndVibration();
                break;
            }
            default: {
                break;
            }
        }

        // Notify the session that the state changed
        mSession.sendMessage(MSG_STATE_CHANGE, 0, 0, null);
    }

    /**
     * Ends the call locally after inactivity. It hangs up any call object, shows a timeout error
     * only if still Calling, and asks for a hang-up notification with arg1 1 while connecting.
     * Finally it clears the endpoint, which has no effect if isInConnectedPrivateCall is still
     * true. The call object itself is cleared later by onPhoneCallHangup.
     */
    public void hangupPrivateCallOnTimeout() {
        // Cancel in progress private call as far as the client is concerned.
        if (mPushToTalkEndpoint != null && mPushToTalkEndpoint.mPrivateCall != null) {
            WtcLog.debug(TAG, "hangupPrivateCallOnTimeout: mPushToTalkEndpoint != null && mPushToTalkEndpoint.mPrivateCall != null");
            mPushToTalkEndpoint.mPrivateCall.hangup();
        }
        if (mPushToTalkState == PushToTalkState.Calling) {
            setPushToTalkState(PushToTalkState.Error, R.string.ptt_timeout);
        }
        if (isInConnectingState()) {
            mSession.sendMessage(MSG_PRIVATE_CALL_HANGUP, 1, 0, null);
        }
        setEndpoint(null);
    }

    public boolean isPTTPressed() {
        return mIsPressed;
    }

    /**
     * Entry point for a press (on is true) or a release from a given source. A press with nothing
     * selected, or in texting mode, goes straight to ERROR_PRESSED and reports invalid; otherwise
     * the selection is refreshed and doPushToTalkPress runs. A release stops looping sounds and
     * then releases.
     */
    public void doPushToTalk(final PushToTalkInputSource source, final boolean on) {

        WtcLog.debug(TAG, "+doPushToTalk(source=" + source + ", on=" + on + ")");

        try {
            if (on) {

                WaveEndpointModel endpoint = getSelectedEndpoint();
                WaveChannelModel channel = getSelectedChannel();

                // Nothing selected, or texting mode: report an error

                if (((channel == null) && (endpoint == null)) || isInTextingMode) {
                    // The Error state gets null text, so the UI shows no default text for it.
                    setPushToTalkState(PushToTalkState.Error, null);
                    mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, 0, 0, null);
                    isSelfExternalButtonError = true;
                    setPushToTalkManagerState(ERROR_PRESSED);
                } else {

                    // Refresh the selection first, then press

                    if (endpoint == null) {
                        // Only one selection is refreshed. A present endpoint wins, which matches
                        // the precedence in doPushToTalkPress.
                        refreshChannel();
                    } else {
                        refreshEndpoint();
                    }

                    doPushToTalkPress(source);
                }
            } else {

                mPlatformManager.stopAllLoopingSoundAndVibration();

                if (mSession != null && mSession.getClient() != null && mSession.getClient().getPhoneCallManager() != null) {

                    WtcClientPhoneCall connectedPhoneCall = mSession.getClient().getPhoneCallManager().getConnectedPhoneCall();

                    // Connected call with a talk state
                    if (connectedPhoneCall != null && connectedPhoneCall.getCallTalkState() != 0) {
                        // A non-zero talk state means the call is talking, so the UI state is left
                        // for doPushToTalkRelease to set.
                        doPushToTalkRelease(source);
                    }

                    // Connected call without a talk state: back to the in-call state
                    else if (connectedPhoneCall != null && connectedPhoneCall.getCallTalkState() == 0) {

                        // With talk state 0, InPrivateCall is set before the release, and that
                        // also clears mIsPressed and stops looping sounds.
                        setPushToTalkState(PushToTalkState.InPrivateCall, null);
                        doPushToTalkRelease(source);
                    }

                    // No connected call
                    else if (connectedPhoneCall == null) {
                        doPushToTalkRelease(source);
                    } else {
                        WtcLog.info(TAG, "Out of state, doPushToTalk(source=" + source + ", on==" + on + ")");
                    }
                } else {
                    // With no client or call manager there is no call to check. The press is
                    // released and Normal is then forced, overriding whatever doPushToTalkRelease
                    // set.
                    doPushToTalkRelease(source);
                    setPushToTalkState(PushToTalkState.Normal, null);
                }
            }
        } finally {
            WtcLog.debug(TAG, "-doPushToTalk(source=" + source + ", on=" + on + ")");
        }
    }

    /**
     * Before the microphone opens for channel talk, received audio is ignored and the speaker is
     * closed; onChannelTalkStopped turns the ignoring off again. In a private call the speaker is
     * left as it is.
     */
    private void setSpeakerToIgnoreModeIfNotInPrivateCall() {
        if (!getIsInPrivateCall()) {
            mPlatformManager.getSpeaker().setIgnoreRx(true);
            mPlatformManager.getSpeaker().close(false);
        }
    }

    /**
     * Returns whether the platform's acoustic echo canceler is available.
     *
     * @return Returns if the Echo Canceler is supported
     */
    private boolean doesSupportEchoCanceler() {
        // The version check runs first and short-circuits isAvailable below API 16.
        return Build.VERSION.SDK_INT >= 16 && AcousticEchoCanceler.isAvailable();
    }

    /**
     * Sends the PTT ON request for the current target, with an endpoint or held call taking
     * precedence over a channel. With no call it places one through the phone line, and with an
     * unconnected call it fakes transaction -1. With a connected call it sends pushToTalk(true),
     * or succeeds locally on servers without private call PTT. A non-null transaction id sets
     * mIsPushToTalkOningOrOn; a null id goes through onPushToTalkStopped as an error.
     */
    private void doPushToTalkPress(final PushToTalkInputSource source) {

        // A repeated press while already pressed is dropped without touching any state.
        if (mIsPressed) {
            WtcLog.warn(TAG, "doPushToTalkPress: mIsPressed == true; ignoring PushToTalk Press");
            return;
        }

        // Make sure we are listening for audio from the client
        if (this.mSession.getClient() != null) {
            this.mSession.getClient().setMicrophoneListener();
        }

        // mIsPressed is set before the busy check, so a rejected busy press still counts as
        // pressed until it is released.
        mIsPressed = true;
        if (mIsPushToTalkOningOrOn || mIsPushToTalkOffing || isInTextingMode) {
            WtcLog.warn(TAG, "doPushToTalkPress: mIsPushToTalkOningOrOn(" + mIsPushToTalkOningOrOn + ") or mIsPushToTalkOffing(" + mIsPushToTalkOffing + "); ignoring PushToTalk Press");

            // The button was pressed while PTT off was still being sent, or while texting.

            if ((buttonPressed && mIsPushToTalkOffing) || (buttonPressed && isInTextingMode)) {
                // With the physical button held, a press during offing or texting clears those
                // flags so the next press can go through. This press is still rejected.
                mIsPushToTalkOffing = false;
                isInTextingMode = false;
            }

            // While connected, the rejection shows the busy error; while Disconnected, only the
            // error tone plays.
            if (mPushToTalkState != PushToTalkState.Disconnected) {
                setPushToTalkManagerState(PushToTalkManager.ERROR_PRESSED);
                setPushToTalkState(PushToTalkState.Error, R.string.busy);
                mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
            } else {
                mPlatformManager.soundPlayPttErrorAndVibrate();
            }

            return;
        }

        mCurrentPttOnInputSource = source;
        mTimePushToTalkPressStartMs = System.currentTimeMillis();

        Integer transactionId = null;
        // Read before the branches, so this is a call from an earlier make or offer, never one
        // placed by this press.
        final WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;

        if (getIsInEndpointModeOrIsInPrivateCall()) {

            // The phone line is taken from the session again on every endpoint press.
            mPushToTalkEndpoint.mPrivateLine = mSession.getPhoneLine();
            final PushToTalkObject pushToTalkObject = mPushToTalkEndpoint;

            if (privateCall == null) {
                WtcClientPhoneLine privateLine = mPushToTalkEndpoint.mPrivateLine;
                if (privateLine == null) {
                    WtcLog.warn(TAG, "doPushToTalkPress: privateLine=null; cannot make call");
                    setPushToTalkState(PushToTalkState.Error, R.string.private_calls_not_available);
                } else if (!privateLine.getIsActivated()) {
                    WtcLog.warn(TAG, "doPushToTalkPress: privateLine.getIsActivated() == false; cannot make call");
                    setPushToTalkState(PushToTalkState.Error, R.string.private_calls_temporarily_unavailable);
                } else {
                    WtcLog.info(TAG, "doPushToTalkPress: privateCall == null; making call...");
                    // privateCall is null here, so this returns mSelectedEndpoint. It is non-null
                    // because the endpoint-mode test above passed with no call held.
                    WaveEndpointModel selectedEndpoint = getSelectedOrPreferenceSelectedEndpoint();
                    String number = selectedEndpoint.getPhoneNumber();
                    String name = selectedEndpoint.getName();
                    // An empty number places no call. transactionId stays null and the press fails
                    // below.
                    if (!WtcString.isNullOrEmpty(number)) {

                        // A call is placed only from NOT_PRESSED. In any other manager state
                        // transactionId stays null and the press is treated as failed.
                        if (mCurrentState == PushToTalkManager.NOT_PRESSED) {
                            transactionId = privateLine.callNumber(number, name);
                            if (buttonPressed) {
                                setPushToTalkManagerState(PushToTalkManager.PRIVATECALL_PRESSED_CONNECTING);
                            } else {
                                setPushToTalkManagerState(PushToTalkManager.NOT_PRESSED_CONNECTING);
                            }
                        }
                        WtcLog.info(TAG, "doPushToTalkPress: mPrivateLine.callNumber(" + WtcString.quote(number) + ", " + WtcString.quote(name) + "); transactionId=" + transactionId);
                    }
                }
            } else if (!privateCall.getIsCallConnected()) {
                // The call is not yet connected, so -1 keeps the press in progress.
                // onPhoneCallConnected then sends pushToTalk(true) when an outgoing call connects.
                WtcLog.warn(TAG, "doPushToTalkPress: privateCall.getIsCallConnected() == false; Faking transactionId = -1");
                transactionId = -1;
            } else if (this.mSession.getClient() != null) {
                WtcVersionString serverVersion = this.mSession.getClient().getServerVersion();

                if (WtcFeatureCapabilities.supportsPrivateCallPushToTalk(serverVersion)) {
                    // ON is sent only from PRIVATECALL_NOT_PRESSED. In any other state
                    // transactionId stays null and the press fails.
                    if (mCurrentState == PushToTalkManager.PRIVATECALL_NOT_PRESSED) {

                        // PTT ON
                        transactionId = privateCall.pushToTalk(true);
                        // Resets the OFF guard so the matching release can send pushToTalk(false).
                        privateCallTalkOffSent = false;
                        if (buttonPressed) {
                            setPushToTalkManagerState(PushToTalkManager.PRIVATECALL_PRESSED_CONNECTING);
                        } else {
                            setPushToTalkManagerState(PushToTalkManager.NOT_PRESSED_CONNECTING);
                        }
                    }
                    WtcLog.info(TAG, "doPushToTalkPress: privateCall.pushToTalk(true); transactionId=" + transactionId);
                } else {

                    WtcLog.info(TAG, "doPushToTalkPress: Private Call PTT not supported on server=" + serverVersion + "; Faking transactionId = -1");

                    // Without server support the press succeeds locally. The flag must be set
                    // first, because onPushToTalkSuccess ignores the grant while it is false.
                    mIsPushToTalkOningOrOn = true;
                    onPushToTalkSuccess(false, pushToTalkObject);
                    transactionId = -1;
                }
            }

            WtcLog.debug(TAG, "doPushToTalkPress: transactionId=" + transactionId);

            // Any id counts as success, including -1; only null fails.
            mIsPushToTalkOningOrOn = (transactionId != null) ? true : false;

            if (mIsPushToTalkOningOrOn) {
                mCurrentPushToTalkObject = pushToTalkObject;
            } else {
                WtcLog.warn(TAG, "doPushToTalkPress: PTT ON Failed");
                mCurrentPushToTalkObject = null;
                // Call onPushToTalkStopped() to set the proper error message etc.
                onPushToTalkStopped(false, null, PushToTalkState.Error, mCurrentPushToTalkObject);
            }
        } else if (mSelectedChannel != null) {
            final PushToTalkObject pushToTalkObject = mPushToTalkChannel;

            int channelIdentifier = mSelectedChannel.getId();
            WaveSessionChannelManager channelManager = mSession.getChannelManager();
            // Each warning branch below leaves transactionId null, so the press ends through
            // onPushToTalkStopped with Error.
            if (channelManager == null) {
                WtcLog.warn(TAG, "doPushToTalkPress: mSession.getChannelManager() returned null; not connected?");
            } else {
                WtcClientChannel channel = channelManager.getChannel(channelIdentifier);
                if (channel == null) {
                    WtcLog.warn(TAG, "doPushToTalkPress: channelManager.getSelectedChannel(" + channelIdentifier + ") returned null");
                } else if (!channel.getTXable()) {
                    WtcLog.warn(TAG, "doPushToTalkPress: channel idSession=" + channelIdentifier + " is listenOnly; ignoring PTT request");
                    // The format string gets the localized channel word as its only argument.
                    String pushToTalkStateText = mPlatformManager.getString(R.string.PTT_TOAST_DENIED_READONLY_CHANNEL_FORMATTED);
                    pushToTalkStateText = String.format(pushToTalkStateText, mPlatformManager.getString(R.string.channel));
                    setPushToTalkState(PushToTalkState.Error, pushToTalkStateText);
                } else {
                    // mChannel is stored before talk(true), so onChannelTalkStarted and
                    // onChannelTalkStopped can match the server's replies against it.
                    mPushToTalkChannel.mChannel = channel;

                    // As with calls, talk(true) is sent only from NOT_PRESSED, and otherwise the
                    // press fails.
                    if (mCurrentState == PushToTalkManager.NOT_PRESSED) {

                        transactionId = channel.talk(true);
                        if (buttonPressed) {
                            setPushToTalkManagerState(PushToTalkManager.GROUPCALL_PRESSED_CONNECTING);
                        } else {
                            setPushToTalkManagerState(PushToTalkManager.NOT_PRESSED_CONNECTING);
                        }
                    }

                    WtcLog.info(TAG, "doPushToTalkPress: channel.talk(true); transactionId=" + transactionId);
                }
            }

            WtcLog.debug(TAG, "doPushToTalkPress: transactionId=" + transactionId);

            mIsPushToTalkOningOrOn = (transactionId != null) ? true : false;

            if (mIsPushToTalkOningOrOn) {
                mCurrentPushToTalkObject = pushToTalkObject;
            } else {
                WtcLog.warn(TAG, "doPushToTalkPress: PTT ON Failed");
                mCurrentPushToTalkObject = null;
                // Call onPushToTalkStopped() to set the proper error message etc.
                onPushToTalkStopped(false, null, PushToTalkState.Error, mCurrentPushToTalkObject);
            }
        } else {
            // Nothing to talk to. The invalid message carries this press's source ordinal, since
            // it was assigned just above.
            setPushToTalkState(PushToTalkState.Error, null);
            mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
        }
    }

    /**
     * Ends a press, but only for the source that started it. It clears the press and sets
     * InPrivateCall or Normal, or keeps the state while an endpoint call is still connecting. It
     * then continues the stop if PTT is on or turning on, or re-sends the state if an OFF is
     * already outstanding. MSG_PUSH_TO_TALK_RELEASE is sent for every accepted release.
     */
    private void doPushToTalkRelease(final PushToTalkInputSource source) {

        // For example, a press from ExternalButton ignores a TouchScreenUiView release, but after
        // reset the source is None and any release is accepted.
        if ((mCurrentPttOnInputSource != PushToTalkInputSource.None) && (source != mCurrentPttOnInputSource)) {
            WtcLog.warn(TAG, "doPushToTalkRelease: source(" + source + ") != mCurrentPttOnInputSource(" + mCurrentPttOnInputSource + "); ignoring PushToTalk Release");
            return;
        }

        mIsPressed = false;
        mCurrentPttOnInputSource = PushToTalkInputSource.None;
        if (mPushToTalkState != PushToTalkState.Disconnected) {
            if (getIsInConnectedPrivateCall()) {
                setPushToTalkState(PushToTalkState.InPrivateCall, null);
            } else if (!isInConnectingState() || mSelectedEndpoint == null) {
                setPushToTalkState(PushToTalkState.Normal, null);
            }
        }

        if (mIsPushToTalkOningOrOn) {
            WtcLog.info(TAG, "doPushToTalkRelease: mIsPushToTalkOningOrOn == true; onPushToTalkStopped(..., mCurrentPushToTalkObject)");
            mTimePushToTalkReleaseStartMs = System.currentTimeMillis();
            onPushToTalkStopped(false, null, mPushToTalkState, mCurrentPushToTalkObject);
        } else if (mIsPushToTalkOffing) {
            // An OFF is already outstanding, so applying the current state again only notifies the
            // session once more.
            WtcLog.warn(TAG, "doPushToTalkRelease: mIsPushToTalkOffing == true; waiting for onPushToTalkStopped");

            // Re-send the current state

            setPushToTalkState(mPushToTalkState, mPushToTalkStateText);
        }

        mSession.sendMessage(MSG_PUSH_TO_TALK_RELEASE, 0, 0, null);
    }

    /**
     * Run when Push To Talk has successfully started. The unsolicited boolean signifies if it was a user started
     * or server started PTT.
     *
     * @param unsolicited
     * @param pushToTalkObject
     */
    private void onPushToTalkSuccess(boolean unsolicited, final PushToTalkObject pushToTalkObject) {

        // The refresh picks up current channel data, such as mute, before the check below.
        if (mSelectedChannel != null) {
            refreshChannel();
        }

        // Talking on a muted channel unmutes it and saves it to preferences. This runs before the
        // ON flag check, so it happens even when the grant is then ignored.
        if (mSelectedChannel != null && mSelectedChannel.getIsMuted() && !getIsInConnectedPrivateCall()) {
            int identifier = mSelectedChannel.getId();
            WtcLog.info(TAG, "doPushToTalkPress: channelId=" + identifier + " is muted and we are trying to talk; un-muting the channel.");
            mSelectedChannel.setIsMuted(false);
            mPreferences.saveChannel(mSelectedChannel);
        }

        // A grant that arrives after the press was released or failed is ignored.
        if (!mIsPushToTalkOningOrOn) {
            WtcLog.warn(TAG, "onPushToTalkSuccess: mIsPushToTalkOningOrOn == false; ignoring");
            return;
        }

        mSession.sendMessage(MSG_PUSH_TO_TALK_GRANT, mCurrentPttOnInputSource.ordinal(), 0, null);

        // Play sound to the user so they know PTT has gone on
        WtcLog.info(TAG, "onPushToTalkSuccess: soundPlayPttSuccessAndVibrate(" + "new Runnable(" + "request.onPushToTalkOnSuccess(" + "unsolicited=" + unsolicited + ")))");

        // This only starts the grant tone. The microphone opens later, when the completion for
        // that sound reaches onSoundCompleted.
        mPlatformManager.soundPlayPttSuccessAndVibrate();

        // Stores the target that was granted. On the path for servers without private call PTT,
        // this is the endpoint target.
        mCurrentPushToTalkObject = pushToTalkObject;
    }

    /**
     * The callback after the playPttGrant is done playing; opens the microphone.
     */
    private void onPttOnSoundSuccessCompleted(final PushToTalkObject pushToTalkObject) {

        if (!mIsPushToTalkOningOrOn) {
            WtcLog.warn(TAG, "onPttOnSoundSuccessCompleted: mIsPushToTalkOningOrOn == false; ignoring");
            return;
        }

        // Mark the microphone as opening
        mIsMicrophoneOpeningOrOpen = !usingMicrophoneInputFromWearable;

        // Runs when the platform reports the microphone as open and posts MSG_PUSH_TO_TALK_SUCCESS
        // with arg1 0. A pending success message is removed first, so only one stays queued.
        final Runnable runAfterMicOpened = new Runnable() {
            @Override
            public void run() {
                boolean unsolicited = false;
                int arg1 = unsolicited ? 1 : 0;
                int arg2 = 0;
                PushToTalkObject request = pushToTalkObject;
                mHandler.removeMessages(MSG_PUSH_TO_TALK_SUCCESS);
                mHandler.obtainMessage(MSG_PUSH_TO_TALK_SUCCESS, arg1, arg2, request).sendToTarget();
            }
        };

        // The speaker is switched to ignore mode before the microphone is asked to open.
        setSpeakerToIgnoreModeIfNotInPrivateCall();

        // With wearable input no open is requested, so no success message arrives and
        // onMicrophoneOpened never sets Speaking for that press.
        if (!usingMicrophoneInputFromWearable) {
            mPlatformManager.getMicrophone().open(runAfterMicOpened);
        }

        // A new open cancels any earlier close attempt, so the next stop will close again.
        attemptingToCloseMic = false;

    }

    /**
     * Run when we receive the signal that the microphone has opened.
     *
     * @param unsolicited
     * @param pushToTalkObject
     */
    private void onMicrophoneOpened(boolean unsolicited, final PushToTalkObject pushToTalkObject) {

        if (mTimePushToTalkPressStartMs == null) {
            WtcLog.warn(TAG, "onMicrophoneOpened: mTimePushToTalkPressStartMs == null");
        } else {
            long onMs = System.currentTimeMillis() - mTimePushToTalkPressStartMs;
            WtcLog.info(TAG, "mTimePushToTalkPressStartMs->onMicrophoneOpened took " + onMs + "ms");
        }

        // Records that a real open happened, which makes the later OFF wait PTT_OFF_DELAY_MS.
        mWasMicrophoneOpened = true;

        // If PTT off was requested meanwhile, continue turning off
        if (mIsPushToTalkOffing) {
            // If an OFF is already underway, the stop logic continues instead of showing Speaking.
            onPushToTalkStopped(false, null, mPushToTalkState, mCurrentPushToTalkObject);
        } else {
            setPushToTalkState(PushToTalkState.Speaking, null);
        }

    }

    /**
     * Run when we have received that PTT has been stopped, this method will get the microphone
     * closed, send PTT off, or update the state depending on the status.
     *
     * @param unsolicited
     * @param errorCode
     * @param pushToTalkState
     * @param pushToTalkObject
     */
    private void onPushToTalkStopped(boolean unsolicited, WtcpErrorCode errorCode, PushToTalkState pushToTalkState,
                                     final PushToTalkObject pushToTalkObject) {

        WtcLog.debug(TAG, "+onPushToTalkStopped(unsolicited=" + unsolicited + ", errorCode=" + errorCode + ", pushToTalkState=" + pushToTalkState + ", pushToTalkObject=" + pushToTalkObject + ")");

        // Null arguments default to OK and to the current UI state, so callers may pass null for
        // either.
        if (errorCode == null) {
            errorCode = WtcpErrorCode.OK;
        }
        if (pushToTalkState == null) {
            pushToTalkState = mPushToTalkState;
        }

        WtcLog.debug(TAG, "onPushToTalkStopped: unsolicited=" + unsolicited);
        if (errorCode.isOK()) {
            WtcLog.debug(TAG, "onPushToTalkStopped: errorCode=" + errorCode);
        } else {
            WtcLog.warn(TAG, "onPushToTalkStopped: errorCode=" + errorCode);
        }

        // Looping sounds are stopped here only while the button is held.
        if (buttonPressed) {
            mPlatformManager.stopAllLoopingSoundAndVibration();
        }

        // A pending delayed OFF and any message with id 615 are dropped, so only the branch chosen
        // below can send OFF.
        mHandler.removeMessages(MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED);
        mHandler.removeMessages(615);

        // Offing is cleared before the three-way choice, so the send-OFF branch can run even when
        // an OFF was outstanding.
        mIsPushToTalkOffing = false;
        // A server-initiated stop or an error clears the ON flag at once, so the send-OFF branch
        // is skipped. A plain release keeps the flag so OFF can follow.
        if (unsolicited || errorCode.isError()) {
            mIsPushToTalkOningOrOn = false;
        }

        WtcLog.info(TAG, "onPushToTalkStopped: mIsMicrophoneOpeningOrOpen = " + mIsMicrophoneOpeningOrOpen + ", attemptingToCloseMic = " + attemptingToCloseMic);

        // The microphone is opening or open: close it first
        if (mIsMicrophoneOpeningOrOpen && !attemptingToCloseMic) {

            // First step of a normal release: close the microphone. Its completion re-enters
            // through onMicrophoneClosed with the open flag cleared, so the second step sends OFF.
            attemptingToCloseMic = true;
            WtcLog.info(TAG, "onPushToTalkStopped: Closing microphone...");

            final Runnable runAfterMicClosed = new Runnable() {
                @Override
                public void run() {
                    final int arg1 = unsolicited ? 1 : 0;
                    final int arg2 = 0;
                    final PushToTalkObject request = pushToTalkObject;
                    // Only the newest close completion is kept queued.
                    mHandler.removeMessages(MSG_PRIVATE_CALL_PUSH_TO_TALK_COMPLETE);
                    mHandler.obtainMessage(MSG_PRIVATE_CALL_PUSH_TO_TALK_COMPLETE, arg1, arg2, request).sendToTarget();
                }
            };

            if (unsolicited) {
                mTimePushToTalkReleaseStartMs = System.currentTimeMillis();
            }

            // With wearable input no close is requested, so no completion message comes back from
            // this branch.
            if (!usingMicrophoneInputFromWearable) {
                mPlatformManager.getMicrophone().close(false, runAfterMicClosed);
            }

        }

        // PTT is on or turning on: send PTT off
        else if (mIsPushToTalkOningOrOn && !mIsPushToTalkOffing) {
            WtcLog.info(TAG, "onPushToTalkStopped: mIsPushToTalkOningOrOn == true && mIsPushToTalkOffing == false; Sending [delayed?] PTT off...");

            // Second step: ON becomes OFF-in-progress before the request, so another stop in the
            // meantime takes the state-update branch.
            mIsPushToTalkOningOrOn = false;
            mIsPushToTalkOffing = true;

            // After a real microphone open, OFF is delayed PTT_OFF_DELAY_MS (150 ms) through the
            // session. If the microphone never opened, for example on a release before the grant,
            // OFF is sent at once.
            if (mWasMicrophoneOpened) {
                mWasMicrophoneOpened = false;

                int arg1 = unsolicited ? 1 : 0;
                int arg2 = 0;
                PushToTalkObject request = pushToTalkObject;

                // Removing the pending message first keeps a single delayed OFF even if this runs
                // twice.
                mSession.removeMessageFromQueue(MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED);
                mSession.sendMessageDelayed(MSG_PUSH_TO_TALK_OFF_DELAY_ELAPSED, arg1, arg2, request, PTT_OFF_DELAY_MS);
            } else {
                onPttOffDelayElapsed(unsolicited, pushToTalkObject);
            }
        }

        // Otherwise only update the state, including error states

        else {
            WtcLog.info(TAG, "onPushToTalkStopped: mIsMicrophoneOpeningOrOpen == false && " + "(mIsPushToTalkOningOrOn && !mIsPushToTalkOffing) == false; Updating mPushToTalkState");

            mIsPushToTalkOffing = false;

            boolean isError = false;
            String pushToTalkStateText = null;
            // Error selection order: an explicit Error state comes first, then an unsolicited
            // stop, then a failing error code. A clean, solicited stop leaves isError false.
            if (pushToTalkState == PushToTalkState.Error) {
                isError = true;
                mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                int pushToTalkStateTextId;
                if (pushToTalkObject instanceof PushToTalkChannel) {
                    pushToTalkStateTextId = R.string.channel_ptt_failed;
                } else {
                    pushToTalkStateTextId = R.string.ptt_failed_generic;
                }
                pushToTalkStateText = mPlatformManager.getString(pushToTalkStateTextId);
            } else if (unsolicited) {
                if (pushToTalkObject instanceof PushToTalkEndpoint) {
                    // For an outgoing call that connected, an unsolicited stop is expected and
                    // shows no text.
                    if (((PushToTalkEndpoint) pushToTalkObject).mIsCallMakeConnected) {
                        // Do nothing; we initiated the call
                        isError = false;
                        pushToTalkStateText = null;
                    } else {
                        isError = true;
                        mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                        int pushToTalkStateTextId = R.string.private_call_endpoint_not_available;
                        pushToTalkStateText = mPlatformManager.getString(pushToTalkStateTextId);
                    }
                } else {
                    isError = true;
                    mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                    int pushToTalkStateTextId = R.string.channel_ptt_failed;
                    pushToTalkStateText = mPlatformManager.getString(pushToTalkStateTextId);
                }
            } else if (errorCode.isError()) {
                isError = true;
                mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                int pushToTalkStateTextId;
                switch (errorCode.getErrorCode()) {
                    // These three codes share the denied text. Other codes use the channel or
                    // generic failure text, with the code appended when debug is enabled.
                    case 10:
                    case 59:
                    case 63: {
                        pushToTalkStateTextId = R.string.PTT_TOAST_DENIED;
                        pushToTalkStateText = mPlatformManager.getString(pushToTalkStateTextId);
                        break;
                    }
                    default: {
                        if (pushToTalkObject instanceof PushToTalkChannel) {
                            pushToTalkStateTextId = R.string.channel_ptt_failed;
                        } else {
                            pushToTalkStateTextId = R.string.ptt_failed_generic;
                        }
                        pushToTalkStateText = mPlatformManager.getString(pushToTalkStateTextId);
                        if (mPlatformManager.getDebugEnabled()) {
                            pushToTalkStateText += " UNHANDLED errorCode=" + errorCode;
                        }
                        break;
                    }
                }
            }
            // While still pressed, any error keeps the user in ERROR_PRESSED and reuses the
            // previous text if none was chosen. Otherwise the state returns to InPrivateCall or
            // Normal with default text; for example, an OK release with no connected call ends in
            // Normal.
            if (mIsPressed && (isError || mPushToTalkState == PushToTalkState.Error)) {

                setPushToTalkManagerState(ERROR_PRESSED);
                pushToTalkState = PushToTalkState.Error;
                mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                if (WtcString.isNullOrEmpty(pushToTalkStateText)) {
                    pushToTalkStateText = mPushToTalkStateText;
                }
            } else {

                if (getIsInConnectedPrivateCall()) {
                    pushToTalkState = PushToTalkState.InPrivateCall;
                } else {
                    pushToTalkState = PushToTalkState.Normal;
                }

                pushToTalkStateText = null;
            }
            setPushToTalkState(pushToTalkState, pushToTalkStateText);
        }

        WtcLog.debug(TAG, "-onPushToTalkStopped(unsolicited=" + unsolicited + ", errorCode=" + errorCode + ", pushToTalkState=" + pushToTalkState + ", pushToTalkObject=" + pushToTalkObject + ")");

    }

    /**
     * Completion of a microphone close. It clears the open flag and runs onPushToTalkStopped
     * again, which now takes the send-OFF or state-update branch.
     */
    private void onMicrophoneClosed(boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        WtcLog.debug(TAG, "onMicrophoneClosed(...)");

        if (mTimePushToTalkReleaseStartMs == null) {
            WtcLog.warn(TAG, "onMicrophoneClosed: mTimePushToTalkReleaseStartMs == null");
        } else {
            long offMs = System.currentTimeMillis() - mTimePushToTalkReleaseStartMs;
            WtcLog.info(TAG, "mTimePushToTalkReleaseStartMs->onMicrophoneClosed took " + offMs + "ms");
        }

        mIsMicrophoneOpeningOrOpen = false;

        onPushToTalkStopped(unsolicited, null, mPushToTalkState, pushToTalkObject);
    }

    /**
     * Only true posts a message. false just removes a pending one and leaves errorSoundIsPlaying
     * as it was.
     */
    public void sendErrorPlayingMessageToHandler(boolean playing) {
        mHandler.removeMessages(MSG_SET_ERROR_PRESSED);

        if (playing) {
            mHandler.obtainMessage(MSG_SET_ERROR_PRESSED, 1, 0, null).sendToTarget();
        }
    }

    /**
     * Sends the PTT OFF request for the given target; a channel gets talk(false) when its channel
     * is known. For a private call, a missing call object fakes -1 only while ON is still set, and
     * an unconnected call fakes -1. A connected call sends pushToTalk(false) once; after that it
     * reports invalid while in ERROR_PRESSED with the button held, or otherwise stops locally.
     * mIsPushToTalkOffing ends true only for a real transaction id.
     */
    private void onPttOffDelayElapsed(boolean unsolicited, PushToTalkObject pushToTalkObject) {
        WtcLog.debug(TAG, "onPttOffDelayElapsed(...)");

        if (mTimePushToTalkReleaseStartMs == null) {
            WtcLog.warn(TAG, "onPttOffDelayElapsed: mTimePushToTalkReleaseStartMs == null");
        } else {
            long offMs = System.currentTimeMillis() - mTimePushToTalkReleaseStartMs;
            WtcLog.info(TAG, "mTimePushToTalkReleaseStartMs->onPttOffDelayElapsed took " + offMs + "ms");
        }

        Integer transactionId = null;

        if (pushToTalkObject instanceof PushToTalkChannel) {
            WtcClientChannel channel = ((PushToTalkChannel)pushToTalkObject).mChannel;
            if (channel != null) {
                // channelTalkOffSent lets onSoundCompleted skip a second OFF after the error tone.
                transactionId = channel.talk(false);
                channelTalkOffSent = true;
                WtcLog.info(TAG, "onPttOffDelayElapsed: channel.talk(false); transactionId=" + transactionId);
            }
        } else if (pushToTalkObject instanceof PushToTalkEndpoint) {
            WtcClientPhoneCall privateCall = ((PushToTalkEndpoint) pushToTalkObject).mPrivateCall;
            if (privateCall == null) {
                if (mIsPushToTalkOningOrOn) {
                    WtcLog.warn(TAG, "onPttOffDelayElapsed: (privateCall == null && mIsPushToTalkOningOrOn) == true; Faking transactionId = -1");
                    transactionId = -1;
                } else {
                    WtcLog.warn(TAG, "onPttOffDelayElapsed: privateCall == null; ignoring PTT OFF Request");
                }
            } else if (!privateCall.getIsCallConnected()) {
                WtcLog.warn(TAG, "onPttOffDelayElapsed: privateCall.getIsCallConnected() == false; Faking transactionId = -1");
                transactionId = -1;
            } else if (this.mSession.getClient() != null) {
                WtcVersionString serverVersion = mSession.getClient().getServerVersion();

                // privateCallTalkOffSent makes the OFF one-shot until the next ON or hang-up
                // resets it. A second attempt falls through to the branches below.
                if (WtcFeatureCapabilities.supportsPrivateCallPushToTalk(serverVersion) && !privateCallTalkOffSent) {
                    privateCallTalkOffSent = true;
                    // PTT OFF
                    transactionId = privateCall.pushToTalk(false);
                    WtcLog.info(TAG, "onPttOffDelayElapsed: privateCall.pushToTalk(false); transactionId=" + transactionId);
                } else if (mCurrentState == ERROR_PRESSED && buttonPressed) {
                    mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                } else {

                    WtcLog.info(TAG, "onPttOffDelayElapsed: Private Call PTT not supported on server=" + serverVersion + "; Faking transactionId = -1");

                    // ON is cleared first, so when the microphone is already closed the nested
                    // onPushToTalkStopped takes the state-update branch with Normal.
                    mIsPushToTalkOningOrOn = false;
                    onPushToTalkStopped(unsolicited, null, PushToTalkState.Normal, pushToTalkObject);
                    transactionId = -1;
                }
            }
        }

        WtcLog.debug(TAG, "onPttOffDelayElapsed: transactionId=" + transactionId);

        // For example, null or -1 leaves Offing false, while an id such as 7 sets it true.
        mIsPushToTalkOffing = (transactionId == null || transactionId == -1) ? false : true;
        if ((!mIsPushToTalkOffing) && transactionId != null && transactionId != -1) {
            WtcLog.warn(TAG, "onPttOffDelayElapsed: PTT OFF Request failed");
            onPushToTalkStopped(false, null, PushToTalkState.Error, pushToTalkObject);
        }
    }

    /**
     * Server reply to a channel talk ON. Only the channel stored by doPushToTalkPress is accepted.
     * With the button held the manager moves to GROUPCALL_PRESSED, and the grant goes through
     * onPushToTalkSuccess, which starts the grant tone.
     */
    protected void onChannelTalkStarted(WaveSessionEvent.WaveSessionEventChannelTalkStarted sessionEvent) {

        WtcLog.debug(TAG, "+onChannelTalkStarted(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onChannelTalkStarted: unsolicited=" + unsolicited);

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onChannelTalkStarted: transactionId=" + transactionId);

        WtcClientChannel channel = sessionEvent.mChannel;
        WtcLog.debug(TAG, "onChannelTalkStarted: channel=" + channel);

        if (channel.equals(mPushToTalkChannel.mChannel)) {

            if (buttonPressed) {
                setPushToTalkManagerState(PushToTalkManager.GROUPCALL_PRESSED);
            }
            onPushToTalkSuccess(unsolicited, mPushToTalkChannel);
        } else {
            WtcLog.warn(TAG, "onChannelTalkStarted: mPushToTalkChannel.mChannel != channel; ignoring");
        }
        WtcLog.debug(TAG, "-onChannelTalkStarted(...)");
    }

    /**
     * Server reply or notice that channel talk stopped. It sets the manager state from the button
     * and the error code. For the tracked channel, with PTT not already off, it runs
     * onPushToTalkStopped. Speaker ignore mode is always turned off at the end, even for another
     * channel.
     */
    protected void onChannelTalkStopped(WaveSessionEvent.WaveSessionEventChannelTalkStopped sessionEvent) {

        // While in ERROR_PRESSED the OFF-sent flag is kept, so the error tone's completion does
        // not send a second OFF.
        if (mCurrentState != ERROR_PRESSED) {
            channelTalkOffSent = false;
        }

        WtcLog.debug(TAG, "+onChannelTalkStopped(...)");

        // A released button returns to NOT_PRESSED before the error check, and a held button with
        // a failing code goes to ERROR_PRESSED.
        if (!buttonPressed) {
            setPushToTalkManagerState(NOT_PRESSED);
        }

        boolean unsolicited = sessionEvent.isUnsolicited();

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onChannelTalkStopped: transactionId=" + transactionId);

        WtcpErrorCode errorCode = sessionEvent.mErrorCode;

        if (buttonPressed && !errorCode.isOK()) {
            setPushToTalkManagerState(ERROR_PRESSED);
        }

        WtcClientChannel channel = sessionEvent.mChannel;
        
        WtcLog.debug(TAG, "onChannelTalkStopped: channel=" + channel);

        if (channel.equals(mPushToTalkChannel.mChannel)) {
            // Skipped when neither ON nor OFF is in progress, so a stop the manager is not
            // tracking leaves the UI state alone.
            if (!getIsPushToTalkOff()) {
                if (buttonPressed) {
                    setPushToTalkManagerState(ERROR_PRESSED);
                    // Written directly, without setPushToTalkState, so no state change is sent
                    // until onPushToTalkStopped applies the Error state.
                    mPushToTalkState = PushToTalkState.Error;
                }
                onPushToTalkStopped(unsolicited, errorCode, mPushToTalkState, mPushToTalkChannel);
            }
        } else {
            WtcLog.warn(TAG, "onChannelTalkStopped: mPushToTalkChannel.mChannel != channel; ignoring");
        }
        WtcLog.debug(TAG, "-onChannelTalkStopped(...)");

        // Stop ignoring received audio

        mPlatformManager.getSpeaker().setIgnoreRx(false);
    }

    /**
     * A failed call attempt. It clears both ON and OFF so no OFF will follow, and shows
     * private_call_failed, with details appended when debug is enabled. The manager state is left
     * to processPrivateCallState.
     */
    protected void onPhoneCallMakeError(WaveSessionEvent.WaveSessionEventPhoneCallMakeError sessionEvent) {

        WtcLog.warn(TAG, "+onPhoneCallMakeError(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallMakeError: unsolicited=" + unsolicited);

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallMakeError: transactionId=" + transactionId);

        WtcpErrorCode errorCode = sessionEvent.mErrorCode;
        if (errorCode.isOK()) {
            WtcLog.debug(TAG, "onPhoneCallMakeError: errorCode=" + errorCode);
        } else {
            WtcLog.warn(TAG, "onPhoneCallMakeError: errorCode=" + errorCode);
        }

        WtcClientPhoneLine phoneLine = sessionEvent.mPhoneLine;
        WtcLog.debug(TAG, "onPhoneCallMakeError: phoneLine=" + phoneLine);

        byte callType = sessionEvent.mCallType;
        WtcLog.debug(TAG, "onPhoneCallMakeError: callType=" + WtcpConstants.WtcpCallType.toString(callType));

        String remoteNumber = sessionEvent.mRemoteNumber;
        WtcLog.debug(TAG, "onPhoneCallMakeError: remoteNumber=" + WtcString.quote(remoteNumber));

        String remoteName = sessionEvent.mRemoteName;
        WtcLog.debug(TAG, "onPhoneCallMakeError: remoteName=" + WtcString.quote(remoteName));

        String pushToTalkStateText = mPlatformManager.getString(R.string.private_call_failed);
        if (mPlatformManager.getDebugEnabled()) {
            pushToTalkStateText += ": error=" + errorCode + ", phoneLine=" + phoneLine + ", callType=" + WtcpConstants.WtcpCallType.toString(callType) + ", remoteNumber=" + remoteNumber;
        }

        mIsPushToTalkOningOrOn = false;
        mIsPushToTalkOffing = false;

        setPushToTalkState(PushToTalkState.Error, pushToTalkStateText);

        WtcLog.warn(TAG, "-onPhoneCallMakeError(...)");

    }

    /**
     * Server reply to callNumber. The new call is stored as the private call unless one is already
     * held, in which case the existing call is kept.
     */
    protected void onPhoneCallMake(WaveSessionEvent.WaveSessionEventPhoneCallMake sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallMake(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallMake: unsolicited=" + unsolicited);

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallMake: transactionId=" + transactionId);

        WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallMake: phoneCall=" + phoneCall);

        // Note: it is unlikely that mPrivateCall != null unless we have RXed a CallOffer

        WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if (privateCall == null) {
            WtcLog.info(TAG, "onPhoneCallMake: Setting mPushToTalkEndpoint.mPrivateCall = " + phoneCall);
            mPushToTalkEndpoint.mPrivateCall = phoneCall;
        } else {
            WtcLog.warn(TAG, "onPhoneCallMake: mPushToTalkEndpoint.mPrivateCall != null (RXed CallOffer?); ignoring CallMake Response");
        }

        WtcLog.debug(TAG, "-onPhoneCallMake(...)");
    }

    /**
     * Handles a connected call that matches the held one, records its direction and switches to
     * InPrivateCall. For an outgoing call it sends the deferred pushToTalk(true) if a press is in
     * progress, or plays the connected tone. For an incoming call it selects the caller's
     * endpoint, remembers the remote name and plays the connected tone.
     */
    protected void onPhoneCallConnected(WaveSessionEvent.WaveSessionEventPhoneCallConnected sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallConnected(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallConnected: unsolicited=" + unsolicited);

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallConnected: transactionId=" + transactionId);

        WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallConnected: phoneCall=" + phoneCall);

        boolean isOutgoingCall = phoneCall.getIsOutgoingCall();
        WtcLog.debug(TAG, "onPhoneCallConnected: isOutgoingCall=" + isOutgoingCall);

        boolean isCallConnected = phoneCall.getIsCallConnected();
        WtcLog.debug(TAG, "onPhoneCallConnected: isCallConnected=" + isCallConnected);

        WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if (phoneCall.equals(privateCall)) {

            if (!isCallConnected) {
                WtcLog.warn(TAG, "onPhoneCallConnected: isCallConnected == false; ignoring phoneCall=" + phoneCall);
            } else {
                // Exactly one of the two flags is true once connected. onPhoneCallHangup plays the
                // hang-up tone only when one is set, so a call that never connected ends silently.
                mPushToTalkEndpoint.mIsCallMakeConnected = isOutgoingCall;

                mPushToTalkEndpoint.mWasCallOfferConnected = !isOutgoingCall;

                // InPrivateCall clears mIsPressed, but mIsPushToTalkOningOrOn survives for the
                // deferred ON below.
                setPushToTalkState(PushToTalkState.InPrivateCall, null);

                if (isOutgoingCall) {
                    if (mIsPushToTalkOningOrOn) {
                        WtcLog.info(TAG, "onPhoneCallConnected: mIsPushToTalkOningOrOn == true; calling phoneCall.pushToTalk(true)");

                        transactionId = phoneCall.pushToTalk(true);
                        WtcLog.info(TAG, "onPhoneCallConnected: mPrivateCall.pushToTalk(true); transactionId=" + transactionId);
                        // A null id from pushToTalk(true) fails the press with
                        // private_call_failed. A valid id waits for onPhoneCallPushToTalk.
                        this.mIsPushToTalkOningOrOn = (transactionId != null) ? true : false;
                        if (!mIsPushToTalkOningOrOn) {
                            this.mCurrentPushToTalkObject = null;
                            String pushToTalkStateText = mPlatformManager.getString(R.string.private_call_failed);
                            if (mPlatformManager.getDebugEnabled()) {
                                pushToTalkStateText += ": phoneCall.pushToTalk(true) returned null; phoneCall=" + phoneCall;
                            }
                            setPushToTalkState(PushToTalkState.Error, pushToTalkStateText);
                            mSession.sendMessage(MSG_PUSH_TO_TALK_INVALID, mCurrentPttOnInputSource.ordinal(), 0, null);
                        }
                    } else {
                        WtcLog.warn(TAG, "onPhoneCallConnected: mIsPressed == false; not calling mPrivateCall.pushToTalk(true)");
                        if (isOutgoingCall) {
                            mPlatformManager.soundPlayPrivateCallConnectedAndVibrate();
                        } else {
                            mPlatformManager.soundPlayPrivateCallConnectedAndVibrate();
                        }
                    }
                } else {
                    // Looks up the endpoint in the preferred channel first, then by call alias
                    // alone. The alias used is the number read from the call's phone line.
                    if (mPreferences.getSelectedChannel() != null) { // If there is a selected channel, look for the endpoint in that channel
                        int channelId = mPreferences.getSelectedChannel().getId();
                        setSelectedEndpointFromCallAlias(channelId, phoneCall.getPhoneLine().getNumber());
                    } else { // No selected channel, look the endpoint up by call alias only
                        setSelectedEndpointNotFromCurrentChannel(phoneCall.getPhoneLine().getNumber());
                    }
                    mRemoteName = phoneCall.getRemoteName();

                    WaveSessionEndpointManager endpointManager = mSession.getEndpointManager();
                    if (endpointManager == null) {
                        WtcLog.warn(TAG, "onPhoneCallConnected: mSession.getEndpointManager() returned null; not connected?");
                    } else {
                        // The connected tone plays only when the session has an endpoint manager.
                        mPlatformManager.soundPlayPrivateCallConnectedAndVibrate();
                    }
                }
            }
        } else {
            WtcLog.warn(TAG, "onPhoneCallConnected: mPushToTalkEndpoint.mPrivateCall != phoneCall; ignoring");
        }

        WtcLog.debug(TAG, "-onPhoneCallConnected(...)");
    }

    /**
     * Sets the SelectedEndpoint based on a callAlias and a channel. Falls back to a lookup by callAlias only.
     *
     * @param channel   channel that the call has come from.
     * @param callAlias call alias of the remote party
     */
    protected void setSelectedEndpointFromCallAlias(int channel, String callAlias) {
        WaveSessionEndpointManager endpointManager = mSession.getEndpointManager();
        // Writes mSelectedEndpoint directly, bypassing setEndpoint, so no MSG_STATE_CHANGE is sent
        // and the previous id is not recorded.
        WtcClientEndpoint endpoint = endpointManager.getEndpointInChannelWithCallAlias(channel, callAlias);
        if (endpoint != null) {
            mSelectedEndpoint = new WaveEndpointModel(endpoint);
            WtcLog.info(TAG, "setSelectedEndpointFromCallAlias: SelectedEndpoint=" + mSelectedEndpoint.toString());
        } else {
            setSelectedEndpointNotFromCurrentChannel(callAlias);
        }
    }

    /**
     * Sets the Selected Endpoint only based on the callAlias, or clears it if none is found.
     *
     * @param callAlias call alias of the remote party
     */
    private void setSelectedEndpointNotFromCurrentChannel(String callAlias) {
        WaveSessionEndpointManager endpointManager = mSession.getEndpointManager();
        // No match clears the selection, again without notifying the session.
        WtcClientEndpoint endpoint = endpointManager.getEndpointByCallAlias(callAlias);
        if (endpoint != null) {
            mSelectedEndpoint = new WaveEndpointModel(endpoint);
            String selectedEndpointStr = (mSelectedEndpoint != null) ? mSelectedEndpoint.toString() : "null";
            WtcLog.info(TAG, "setSelectedEndpointNotFromCurrentChannel: SelectedEndpoint=" + selectedEndpointStr);
        } else {
            mSelectedEndpoint = null;
            WtcLog.info(TAG, "setSelectedEndpointNotFromCurrentChannel: SelectedEndpoint=null");
        }
    }

    /**
     * Routes private call PTT replies for the held call. An OK ON starts talk, and anything else,
     * including an ON with an error, is handled as a stop. The inactivity timeout is cancelled on
     * ON and started on stop, but only while the speaker is closed.
     */
    protected void onPhoneCallPushToTalk(WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent, boolean on) {

        WtcLog.debug(TAG, "+onPhoneCallPushToTalk(..., on=" + on + ")");

        WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallPushToTalk: phoneCall=" + phoneCall);

        WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if (phoneCall.equals(privateCall)) {
            WtcpErrorCode errorCode = sessionEvent.mErrorCode;
            boolean errorCodeOk = errorCode.isOK();
            if (errorCodeOk) {
                WtcLog.debug(TAG, "onPhoneCallPushToTalk: errorCode=" + errorCode);
            } else {
                WtcLog.warn(TAG, "onPhoneCallPushToTalk: errorCode=" + errorCode);
            }

            if (on && errorCodeOk) {
                // TX started; cancel the inactivity timeout if the speaker is closed
                if (!mPlatformManager.getSpeaker().isOpen()) {
                    WtcLog.debug(TAG, "onPhoneCallPushToTalk: cancelInactivityTimeout");
                    mPrivateCallInactivityTimeout.cancelInactivityTimeout();
                }
                onPhoneCallPushToTalkStarted(sessionEvent);
            } else {
                // TX stopped; start the inactivity timeout if the speaker is closed
                if (!mPlatformManager.getSpeaker().isOpen()) {
                    WtcLog.debug(TAG, "onPhoneCallPushToTalk: startInactivityTimeout");
                    mPrivateCallInactivityTimeout.startInactivityTimeout();
                }
                onPhoneCallPushToTalkStopped(sessionEvent);
            }
        } else {
            WtcLog.warn(TAG, "onPhoneCallPushToTalk: mPushToTalkEndpoint.mPrivateCall != phoneCall; ignoring");
        }

        WtcLog.debug(TAG, "-onPhoneCallPushToTalk(..., on=" + on + ")");

    }

    protected void onPhoneCallPushToTalkStarted(WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallPushToTalkStarted(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStarted: unsolicited=" + unsolicited);

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStarted: transactionId=" + transactionId);

        // onPushToTalkSuccess ignores this unless an ON is in progress.
        onPushToTalkSuccess(unsolicited, mPushToTalkEndpoint);

        WtcLog.debug(TAG, "-onPhoneCallPushToTalkStarted(...)");

    }

    protected void onPhoneCallPushToTalkStopped(WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallPushToTalkStopped(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStopped: transactionId=" + transactionId);

        WtcpErrorCode errorCode = sessionEvent.mErrorCode;
        // Stops only if an ON or OFF is in progress, passing the event's error code so an error on
        // ON reaches the error text.
        if (!getIsPushToTalkOff()) {
            onPushToTalkStopped(unsolicited, errorCode, mPushToTalkState, mPushToTalkEndpoint);
        }

        WtcLog.debug(TAG, "-onPhoneCallPushToTalkStopped(...)");

    }

    /**
     * Answers an incoming offer only when no call is held and channels and endpoints are ready;
     * otherwise the offer is hung up. The call is stored only after answer returns a transaction
     * id, so a failed answer leaves no call held.
     */
    protected void onPhoneCallOffer(WaveSessionEvent.WaveSessionEventPhoneCallOffer sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallOffer(...)");

        WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallOffer: phoneCall=" + phoneCall);

        Integer transactionId;
        WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if ((privateCall == null) && mSession != null && mSession.getChannelsAndEndpointsReady()) {
            transactionId = phoneCall.answer();
            WtcLog.info(TAG, "onPhoneCallOffer: phoneCall.answer(); transactionId=" + transactionId);
            if (transactionId == null) {
                WtcLog.warn(TAG, "onPhoneCallOffer: phoneCall.answer() failed; ignoring");
            } else {
                mPushToTalkEndpoint.mPrivateCall = phoneCall;
            }
        } else {
            transactionId = phoneCall.hangup();
            WtcLog.info(TAG, "onPhoneCallOffer: phoneCall.hangup(); transactionId=" + transactionId);
            if (transactionId == null) {
                WtcLog.warn(TAG, "onPhoneCallOffer: phoneCall.hangup() failed; ignoring");
            }
        }

        WtcLog.debug(TAG, "onPhoneCallOffer: transactionId=" + transactionId);

        WtcLog.debug(TAG, "-onPhoneCallOffer(...)");
    }

    /**
     * Ends the held call. It stops PTT with OK and Normal, plays the hang-up tone if the call had
     * connected, and clears the call and its flags. The endpoint is then restored from preferences
     * without notifying the session, and hang-ups for other calls are ignored.
     */
    protected void onPhoneCallHangup(WaveSessionEvent.WaveSessionEventPhoneCallHangup sessionEvent) {

        WtcLog.debug(TAG, "+onPhoneCallHangup(...)");

        boolean unsolicited = sessionEvent.isUnsolicited();

        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallHangup: transactionId=" + transactionId);

        WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallHangup: phoneCall=" + phoneCall);

        WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if (phoneCall.equals(privateCall)) {

            onPushToTalkStopped(unsolicited, WtcpErrorCode.OK, PushToTalkState.Normal, mPushToTalkEndpoint);

            if (mPushToTalkEndpoint.mWasCallOfferConnected || mPushToTalkEndpoint.mIsCallMakeConnected) {
                mPlatformManager.soundPlayCallHangupAndVibrate();
            }
            mPushToTalkEndpoint.mPrivateCall = null;
            mPushToTalkEndpoint.mIsCallMakeConnected = false;
            mPushToTalkEndpoint.mWasCallOfferConnected = false;

            // Restore the selectedEndpoint from preferences
            mSelectedEndpoint = mPreferences.getSelectedEndpoint();
        } else {
            WtcLog.warn(TAG, "onPhoneCallHangup: mPushToTalkEndpoint.mPrivateCall != phoneCall; possibly rejected; ignoring");
        }
        WtcLog.debug(TAG, "-onPhoneCallHangup(...)");
    }

    public PrivateCallInactivityTimeout getPrivateCallInactivityTimeout() {
        return mPrivateCallInactivityTimeout;
    }

    // Whether the call was initiated by this user
    public void setSelfStartedCall(Boolean bool) {
        selfStartedCall = bool;
    }

    public Boolean getSelfStartedCall() {
        return selfStartedCall;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    /**
     * Replaces the SelectedEndpoint with the current data from the endpoint manager, if it is still known there.
     */
    private void refreshEndpoint() {
        WaveSessionEndpointManager endpointManager = mSession.getEndpointManager();
        if (endpointManager != null) {
            WaveEndpointModel selectedEndpoint = getSelectedEndpoint();
            // The id must be non-null, and an empty id skips the lookup.
            if (selectedEndpoint != null && !selectedEndpoint.getId().equalsIgnoreCase("")) {
                WtcClientEndpoint newEndpoint = endpointManager.getEndpointByEndpointId(selectedEndpoint.getId());
                if (newEndpoint != null) {
                    WaveEndpointModel newSelectedEndpoint = new WaveEndpointModel(newEndpoint);
                    // Goes through setEndpoint, so the session is notified and the previous id is
                    // recorded. An endpoint no longer known keeps the old model.
                    setEndpoint(newSelectedEndpoint);
                }
            }
        }
    }

    /**
     * Replaces the SelectedChannel with the current data from the client's channel manager, if the channel
     * still exists there.
     */
    private void refreshChannel() {
        // The lookup uses a WtcInt32 wrapper on the client's channel manager. A missing client,
        // manager or channel keeps the old model, and setChannel notifies the session even when
        // nothing changed.
        if (getSelectedChannel() != null) {
            int channelId = getSelectedChannel().getId();
            WtcInt32 channelIdSession = new WtcInt32(channelId);
            WtcClient client = mSession.getClient();
            if (client != null) {
                WtcClientChannelManager channelManager = client.getChannelManager();
                if (channelManager != null) {
                    WtcClientChannel channel = channelManager.getChannel(channelIdSession);
                    if (channel != null) {
                        WaveChannelModel updatedChannel = new WaveChannelModel(channel);
                        setChannel(updatedChannel);
                    }
                }
            }
        }
    }

    /**
     * Closes the microphone with no completion callback, so onMicrophoneClosed does not run and
     * mIsMicrophoneOpeningOrOpen is left as it was.
     */
    public void turnOffMicrophone() {
        if (!usingMicrophoneInputFromWearable) {
            WtcLog.info(TAG, "onPushToTalkStopped: mIsMicrophoneOpeningOrOpen == true; Closing microphone...");
            mPlatformManager.getMicrophone().close(false, null);
        }
    }

    /**
     * Sets the ON flag directly, bypassing the request logic. onPushToTalkSuccess and
     * onPttOnSoundSuccessCompleted act only while it is true.
     */
    public void setIsPushToTalkOningOrOn(boolean onOff) {
        mIsPushToTalkOningOrOn = onOff;
    }

    public void disablePTTForTexting(boolean value) {
        // While true, doPushToTalk turns every press into an error.
        isInTextingMode = value;
    }

    public boolean getIsInEndpointModeOrIsInPrivateCall() {
        // True with a selected endpoint, or with any held call object, connected or not.
        return getIsInEndpointMode() || getIsInPrivateCall();
    }

    public boolean getIsInPrivateCall() {
        // Counts a held call object even while it is still connecting; isInConnectedPrivateCall is
        // the separate connected flag.
        return mPushToTalkEndpoint.mPrivateCall != null;
    }

    public boolean getIsInConnectedPrivateCall() {
        return isInConnectedPrivateCall;
    }

    public WtcClientPhoneCall getPrivateCall() {
        return mPushToTalkEndpoint.mPrivateCall;
    }

    private boolean getIsTalkingOnChannel(WaveChannelModel channel) {
        // Talking here means GROUPCALL_PRESSED on the selected channel, which onChannelTalkStarted
        // enters only with the button held.
        return mSelectedChannel != null && mSelectedChannel.equals(channel) && mCurrentState == GROUPCALL_PRESSED;
    }

    private boolean getIsPushToTalkOff() {
        // Fully off means neither an ON nor an OFF is outstanding.
        return !mIsPushToTalkOningOrOn && !mIsPushToTalkOffing;
    }

    public PushToTalkInputSource getCurrentPushToTalkSource() {
        return mCurrentPttOnInputSource;
    }

    /************** State methods *************************/

    @Retention(RetentionPolicy.SOURCE)
    public @interface PushToTalkManagerState {
    }

    /**
     * Set the public field for the state of the push to talk manager
     *
     * @param state
     */
    public void setPushToTalkManagerState(int state) {

        // Every manager state change passes here. Leaving the connecting states clears the trying
        // messages and the connecting timeout. ERROR_PRESSED latches mErrorState and plays the
        // error tone unless it is already playing, and a connecting state restarts the trying
        // cycle.
        mCurrentState = state;

        // For example, NOT_PRESSED to GROUPCALL_PRESSED_CONNECTING skips the clear and queues a
        // trying message 1200 ms later, while a later GROUPCALL_PRESSED clears it.
        if (!isInConnectingState()) {
            clearSoundsAndCallbacks();
        }

        if (mCurrentState == ERROR_PRESSED) {
            mErrorState = ERROR_PRESSED;

            if (!errorSoundIsPlaying) {
                mPlatformManager.soundPlayPttErrorAndVibrate();
            }

        } else if (isInConnectingState()) {

            // Restart the trying cycle

            mSession.removeMessageFromQueue(MSG_SHOW_VISUAL_TRYING);
            mSession.sendMessageDelayed(MSG_SHOW_VISUAL_TRYING, 0, 0, null, PTT_TRYING_PERIOD_MS);
        }

        // Close the microphone when we are not in a talking state

        if (!isInTalkingState() && mSession != null && mSession.isConnected() && mSession.getPlatformManager() != null && !usingMicrophoneInputFromWearable) {

            // Outside the two talking states, an open microphone is closed without a callback when
            // the session is connected and input is not from the wearable. This does not update
            // mIsMicrophoneOpeningOrOpen.
            WtcMediaDeviceMicrophonePlatform microphone = mSession.getPlatformManager().getMicrophone();

            if (microphone != null && microphone.isOpen()) {
                microphone.close(false, null);
            }
        }

        WtcLog.info(TAG, "PushToTalkManagerState=" + getPushToTalkManagerStateText(mCurrentState));
    }

    /**
     * Remove the pending trying messages and the connecting timeout.
     */
    public void clearSoundsAndCallbacks() {
        // Clear Connecting handler variables
        connectingHandlerSet = false;
        // Resetting connectingHandlerSet lets the next MSG_FIRST_CONNECTING_SENT arm a new
        // timeout.
        mSession.removeMessageFromQueue(MSG_SHOW_VISUAL_TRYING);
        mConnectingHandler.removeCallbacks(mConnectingRunnable);
    }

    /**
     * Returns the string for the push to talk manager state
     *
     * @param state integer that represents a push to talk manager state.
     * @return the name of the state
     */
    public String getPushToTalkManagerStateText(@PushToTalkManagerState int state) {

        String pttText;

        // Unknown ints, such as -1, map to INVALID STATE.
        switch (state) {
            case NOT_PRESSED:
                pttText = "NOT_PRESSED";
                break;
            case NOT_PRESSED_CONNECTING:
                pttText = "NOT_PRESSED_CONNECTING";
                break;
            case GROUPCALL_PRESSED_CONNECTING:
                pttText = "GROUPCALL_PRESSED_CONNECTING";
                break;
            case PRIVATECALL_PRESSED_CONNECTING:
                pttText = "PRIVATECALL_PRESSED_CONNECTING";
                break;
            case GROUPCALL_PRESSED:
                pttText = "GROUPCALL_PRESSED";
                break;
            case PRIVATECALL_PRESSED:
                pttText = "PRIVATECALL_PRESSED";
                break;
            case PRIVATECALL_NOT_PRESSED:
                pttText = "PRIVATECALL_NOT_PRESSED";
                break;
            case ERROR_PRESSED:
                pttText = "ERROR_PRESSED";
                break;
            case RESET:
                pttText = "RESET";
                break;
            default:
                pttText = "INVALID STATE";
                break;
        }

        return pttText;
    }

    /**
     * Returns whether or not the PushToTalkManager is in a state that can be represented as "connecting"
     * to either a private call or a message on a channel.
     *
     * @return whether push to talk has been initiated in one of these ways.
     */
    public boolean isInConnectingState() {
        // For example, PRIVATECALL_NOT_PRESSED is not a connecting state, so
        // setPushToTalkManagerState clears the trying cycle on entering it.
        return (mCurrentState == NOT_PRESSED_CONNECTING || mCurrentState == GROUPCALL_PRESSED_CONNECTING) || (mCurrentState == PRIVATECALL_PRESSED_CONNECTING);
    }

    /**
     * Returns whether or not push to talk is in the error state
     *
     * @return whether push to talk has encountered an error of any kind
     */
    public boolean isInErrorState() {
        return (mCurrentState == ERROR_PRESSED);
    }

    /**
     * Returns whether or not the WSDK is in a state that represents that you are talking on a particular call
     */
    public boolean isInTalkingState() {
        return (mCurrentState == GROUPCALL_PRESSED) || (mCurrentState == PRIVATECALL_PRESSED);
    }

    public boolean isInPrivateCallState() {
        // Includes PRIVATECALL_PRESSED_CONNECTING, which doPushToTalkPress also sets while placing
        // a new call.
        return (mCurrentState == PRIVATECALL_NOT_PRESSED) || (mCurrentState == PRIVATECALL_PRESSED) || (mCurrentState == PRIVATECALL_PRESSED_CONNECTING);
    }

    /**
     * Process the Messages from the WaveSessionController regarding Private Calls.
     *
     * @param msg From the WaveSessionController
     */
    private void processPrivateCallState(Message msg) {
        WtcLog.info(TAG, "processPrivateCallState() - msg = " + msg);

        // The connecting sounds and timeout are stopped before the state switch, but only for
        // connected, hang-up, make-error and PTT messages.
        stopConnectingSoundIfPossible(msg);

        switch (msg.what) {
            case MSG_PRIVATE_CALL_MAKE: {
                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_MAKE");
                // With the button held, the state set by doPushToTalkPress is kept; otherwise a
                // make reply means connecting without a press.
                if (!buttonPressed) {
                    setPushToTalkManagerState(NOT_PRESSED_CONNECTING);
                }
                break;
            }
            case MSG_PRIVATE_CALL_MAKE_ERROR: {
                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_MAKE_ERROR");

                WaveSessionEvent.WaveSessionEventPhoneCallMakeError event = (WaveSessionEvent.WaveSessionEventPhoneCallMakeError) msg.obj;

                // Error code 24 with no held call sends a client call hang-up. Other codes only
                // change the manager state.
                if (event.mErrorCode.getErrorCode() == 24 && getPrivateCall() == null) {
                    if (mSession.getClient() != null)
                        mSession.getClient().sendCallHangup();

                }

                if (buttonPressed) {
                    setPushToTalkManagerState(ERROR_PRESSED);
                } else {
                    setPushToTalkManagerState(NOT_PRESSED);
                }
                break;
            }
            /**
             * The call is connected: enter the private call states
             */
            case MSG_PRIVATE_CALL_CONNECTED: {
                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_CONNECTED");
                // Set before the state change, so setEndpoint and buttonPress treat the call as
                // connected from here on.
                isInConnectedPrivateCall = true;

                WaveSessionEvent.WaveSessionEventPhoneCallConnected event = (WaveSessionEvent.WaveSessionEventPhoneCallConnected) msg.obj;

                if (buttonPressed) {
                    setPushToTalkManagerState(PRIVATECALL_PRESSED);
                } else {
                    setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);
                }

                // No endpoint selected: select the remote party of the call

                if (mSelectedEndpoint == null) {
                    // Without a selected endpoint, the remote number is looked up as a call alias
                    // and wrapped straight into mSelectedEndpoint, bypassing setEndpoint and its
                    // notification.
                    String remoteNumber = event.mPhoneCall.getRemoteNumber();
                    mSelectedEndpoint = new WaveEndpointModel(mSession.getEndpointManager().getEndpointByCallAlias(remoteNumber));

                    if (mSelectedEndpoint.getPhoneNumber() == null) {

                        WtcClientEndpoint endpoint
                                = new WtcClientEndpoint(new WtcpEndpointInfo(null, (byte) 0, event.mPhoneCall.getRemoteName()));

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("CallAlias", event.mPhoneCall.getRemoteNumber());
                        endpoint.updateProperties(map);

                    }

                }
                break;
            }
            case MSG_PRIVATE_CALL_OFFER: {
                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_OFFER");

                WaveSessionEvent.WaveSessionEventPhoneCallOffer event = (WaveSessionEvent.WaveSessionEventPhoneCallOffer) msg.obj;

                // An offer moves an earlier error state to PRIVATECALL_NOT_PRESSED.
                if (isInErrorState()) {
                    setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);
                }

                // The remote name is taken only while no call is connected, so an offer during a
                // call does not replace it.
                if (!isInConnectedPrivateCall) {
                    mRemoteName = event.mPhoneCall.getRemoteName();
                }

                break;
            }
            case MSG_PRIVATE_CALL_HANGUP: {

                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_HANGUP");
                isInConnectedPrivateCall = false;
                privateCallTalkOffSent = false;
                // Both branches end in NOT_PRESSED. The second skips the call when the state is
                // already NOT_PRESSED, while the held-button case always re-runs the side effects.
                if (buttonPressed) {
                    setPushToTalkManagerState(NOT_PRESSED);
                } else if (mCurrentState != NOT_PRESSED) {
                    setPushToTalkManagerState(NOT_PRESSED);
                }
                break;
            }
            case MSG_PRIVATE_CALL_PUSH_TO_TALK: {
                WtcLog.info(TAG, "processPrivateCallState() - PRIVATE_CALL_PUSH_TO_TALK");
                if (buttonPressed) {
                    // arg1 1 means PTT on: an OK code moves to PRIVATECALL_PRESSED and an error
                    // moves to ERROR_PRESSED.
                    if (msg.arg1 == 1) {
                        WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk event = (WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk) msg.obj;
                        if (event.mErrorCode.isOK()) {
                            setPushToTalkManagerState(PRIVATECALL_PRESSED);
                        } else {
                            setPushToTalkManagerState(ERROR_PRESSED);
                        }

                    } else {

                        if (mCurrentState != ERROR_PRESSED && msg.arg1 == 0 && !buttonPressed) {
                            setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);
                        } else {
                            WtcLog.info(TAG, "PRIVATE_CALL_PUSH_TO_TALK: state loss? on==false : mCurrentState==" + getPushToTalkManagerStateText(mCurrentState) + " buttonPressed=" + buttonPressed);
                            setPushToTalkManagerState(ERROR_PRESSED);
                        }
                    }
                } else {

                    // With the button released, any PTT notice returns the state to
                    // PRIVATECALL_NOT_PRESSED.
                    setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);
                }
                break;
            }
        }
    }

    /**
     * Records the physical button and, on release, leaves error states; nothing changes while a
     * selected endpoint's call is still connecting. With a channel, a release after an error
     * returns to NOT_PRESSED. With an endpoint, a release returns to PRIVATECALL_NOT_PRESSED when
     * connected, or to NOT_PRESSED after an error otherwise. With nothing selected, a press goes
     * to ERROR_PRESSED and a release to NOT_PRESSED.
     */
    public void buttonPress(boolean isPressed) {
        buttonPressed = isPressed;

        // Don't change the state while a private call is still connecting

        boolean isInPrivateCallConnectingState = (mSelectedEndpoint != null) && (!isInConnectedPrivateCall) && (isInConnectingState());

        if (!isInPrivateCallConnectingState) {
            if (mSelectedChannel != null) { // We are in a Group Call

                // For example, a failed channel press enters ERROR_PRESSED, which latches
                // mErrorState. The release then gives NOT_PRESSED and RESET, even if mCurrentState
                // had already moved on.
                if (buttonPressed == false && mErrorState == ERROR_PRESSED) {
                    // Button released after an error: leave the error state

                    setPushToTalkManagerState(NOT_PRESSED);
                    mErrorState = RESET;

                }
            } else if (mSelectedEndpoint != null) { // We are in a Private Call

                // Button released after an error: leave the error state

                if (buttonPressed == false && mCurrentState == ERROR_PRESSED) {

                    if (isInConnectedPrivateCall) {
                        setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);
                    } else {
                        setPushToTalkManagerState(NOT_PRESSED);
                    }
                } else // Button released in a connected call
                    if (buttonPressed == false && isInConnectedPrivateCall) {
                        setPushToTalkManagerState(PRIVATECALL_NOT_PRESSED);

                    }
            } else if (!isInConnectedPrivateCall && mSelectedChannel == null && mSelectedEndpoint == null) {
                // Nothing selected, so a press plays the error tone at once through ERROR_PRESSED.
                if (isPressed) {
                    setPushToTalkManagerState(ERROR_PRESSED);
                } else {
                    setPushToTalkManagerState(NOT_PRESSED);
                }
            }
        }
    }

    /**
     * Take a message and see if it is a connected, hangup, make error or push to talk message;
     * these stop the trying sound and the connecting timeout.
     *
     * @param msg
     */
    public void stopConnectingSoundIfPossible(Message msg) {

        int messageType = msg.what;

        WtcLog.debug(TAG, "Message received: " + messageType + " (attempting to stop trying)");

        // Offer and make replies are not in this list, so the trying cycle keeps running until the
        // call connects, fails or hangs up. connectingHandlerSet is not reset here.
        if ((messageType == MSG_PRIVATE_CALL_CONNECTED) || (messageType == MSG_PRIVATE_CALL_HANGUP) || (messageType == MSG_PRIVATE_CALL_MAKE_ERROR) || (messageType == MSG_PRIVATE_CALL_PUSH_TO_TALK)) {
            WtcLog.debug(TAG, "Trying stopped playing");

            mSession.removeMessageFromQueue(MSG_SHOW_VISUAL_TRYING);
            mConnectingHandler.removeCallbacks(mConnectingRunnable);
        }
    }

    /**
     * Channel target. mChannel is set by doPushToTalkPress and is used to match the server's talk
     * replies and to send talk(false).
     */
    private class PushToTalkChannel extends PushToTalkObject {

        private WtcClientChannel mChannel;

        @Override
        public String toString() {
            return WtcString.getShortClassName(this) + "{" +
                    "mChannel=" + mChannel +
                    "}";
        }

    }

    /**
     * Private call target: the session's phone line, the held call, and whether the call connected
     * as an outgoing make or an incoming offer.
     */
    private class PushToTalkEndpoint extends PushToTalkObject {

        private WtcClientPhoneLine mPrivateLine;

        private WtcClientPhoneCall mPrivateCall;

        private boolean mIsCallMakeConnected;
        private boolean mWasCallOfferConnected;

        @Override
        public String toString() {
            return WtcString.getShortClassName(this) + "{" +
                    "mPrivateLine=" + mPrivateLine +
                    ", mPrivateCall=" + mPrivateCall +
                    ", mIsCallMakeConnected=" + mIsCallMakeConnected +
                    ", mWasCallOfferConnected=" + mWasCallOfferConnected +
                    "}";
        }

    }

    /**
     * Base class of the channel and endpoint push to talk targets.
     */
    private class PushToTalkObject {
    }

    /**
     * Callback interface that the constructor requires, rejecting null.
     */
    public interface EndpointModeManager {

        /*
          * Returns whether we are currently in the endpoint mode
          */
        public boolean getIsInEndpointMode();

    }

}
