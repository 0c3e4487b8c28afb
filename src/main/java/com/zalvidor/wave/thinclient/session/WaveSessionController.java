/*
 * Runs one push-to-talk client session: sign-in and sign-out, pausing and reconnecting when the
 * data link or the server connection drops, and passing session events on to any attached
 * handlers. requestSignin checks the connection info, may swap in cloud credentials, builds
 * locator URIs, then creates a WtcClient whose listener is given mHandler and starts the connect.
 * handleMessage runs on that handler's looper, casts message payloads to session event types, and
 * first updates the controller's own state: profiles, channel activation, calls, push-to-talk and
 * audio focus. It then passes the same Message to every attached handler. Shared state is
 * mCurrentState (DISCONNECTED, CONNECTING, CONNECTED) plus the readiness and stop flags, and reset
 * tears down the microphone, speaker, listener and client in that order.
 */
package com.zalvidor.wave.thinclient.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WaveLocationManager;
import com.zalvidor.wave.thinclient.WaveNotification;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.WtcClientEndpointManager;
import com.zalvidor.wave.thinclient.WtcClientException;
import com.zalvidor.wave.thinclient.WtcClientPhoneLine;
import com.zalvidor.wave.thinclient.WtcClientPhoneLineManager;
import com.zalvidor.wave.thinclient.WtcConnectionStatistics;
import com.zalvidor.wave.thinclient.WtcLocator;
import com.zalvidor.wave.thinclient.WtcLocatorCloud;
import com.zalvidor.wave.thinclient.WtcLocatorErrorCodes;
import com.zalvidor.wave.thinclient.WtcLocatorException;
import com.zalvidor.wave.thinclient.WtcLocatorProxy;
import com.zalvidor.wave.thinclient.WtcLocatorResponse;
import com.zalvidor.wave.thinclient.WtcStackException;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.analytics.AnalyticsHelper;
import com.zalvidor.wave.thinclient.bluetooth.WaveBluetoothManager;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKResponseModel;
import com.zalvidor.wave.thinclient.model.WSDKResponseModelSignin;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.net.WtcSocketTimeoutException;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the location, button, broadcast-receiver and data-connection callback interfaces so
 * those managers call straight into the session. Most callbacks either drive push-to-talk at once
 * or post a message to mHandler, so the rest of the work runs later on the handler's looper.
 */
public class WaveSessionController
	implements WaveLocationManager.LocationListenerOem,
		ButtonEventInterpreter.ButtonInterpreterCallbacks,
		WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks,
		WaveDataConnectionListener.WaveDataConnectionCallbacks
{
	/**
	 * Values stored in mCurrentState by setSessionControllerState and compared by isConnecting,
	 * isConnected and isDisconnected. Notifications.DISCONNECTED is a separate notification id
	 * with a different value.
	 */
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED= 2;

	/**
	 * Source-only marker for ints that hold a session state; it is dropped at compile time and
	 * adds no runtime check.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface SessionControllerState {

	}

	private static final String CHANNEL_ACTIVATION_TAG = "CHANNEL_ACTIVATION_TAG";
	/**
	 * Milliseconds between re-checks by activatingOrActivatedChannelsRunnable while some channels
	 * are still waiting to activate.
	 */
	private static final int CHANNEL_ACTIVATION_TIMEOUT = 2000;
	/**
	 * Endpoint property key under which shareLocation sends the serialized location.
	 */
	private static final String ENDPOINT_PROPERTY_KEY_LOCATION = "LOC";
	/**
	 * Positions in the String[] returned by WaveConnectInfo.validate; requestSignin treats a
	 * non-empty entry at any of these indexes as a field that failed validation.
	 */
	private static final int SERVER_VALIDATION_INDEX = 0;
	private static final int USERNAME_VALIDATION_INDEX = 1;
	private static final int PASSWORD_VALIDATION_INDEX = 2;
	private static final String SONIM_XP7700 = "XP7700";

    protected final Context 									mContext;
    protected final WSDKPreferences 							mPreferences;
    protected final WavePlatformManager							mPlatformManager;
    protected final WaveLocationManager 						mLocationManager;
	private final WaveSessionErrorHandler 						mSessionErrorHandler;
	private final WaveDataConnectionManager 					mDataConnectionManager;
	/**
	 * Handler on the constructor's looper that holds the controller through
	 * WtcWeakReferenceHandler and routes each message to handleMessage; every send helper in this
	 * class targets it.
	 */
	private final WtcWeakReferenceHandler<WaveSessionController> mHandler;
	/**
	 * Attached handlers, told about each message in insertion order after handleMessage's own
	 * processing; the set is also the lock used by attach, detach and the notification loop.
	 */
	private final Set<WtcWeakReferenceHandler<?>>				mHandlers;
	/**
	 * While handleMessage is iterating mHandlers, attach and detach record their changes here
	 * instead, so the set is never modified during the iteration; both sets are applied and
	 * emptied right after it.
	 */
	private final Set<WtcWeakReferenceHandler<?>>				mHandlersDeferredAttach;
	private final Set<WtcWeakReferenceHandler<?>> 				mHandlersDeferredDetach;
	/**
	 * True only inside the synchronized notification loop in handleMessage, and read only while
	 * holding the mHandlers lock.
	 */
	private boolean 											mTraversingHandlers;
	/**
	 * Set from the SESSION_OPEN event and cleared by reset; getProxyVersionText returns an empty
	 * string while it is null.
	 */
	private WtcVersionString                                  	mProxyVersionString;
	
	/**
	 * Started by pause and by onClientDisconnected when a reconnect is needed; stopped on
	 * SESSION_OPEN, on a connected RESPONSE_SIGNIN, on sign-out and when a disconnect stops
	 * reconnecting.
	 */
	private WaveReconnectTimer 									mReconnectTimer;
	/**
	 * Numeric reason recorded when a disconnect ends reconnecting; the values match the arg1 codes
	 * sent with RESPONSE_DISCONNECT, such as 9 for the locator and proxy reachability messages.
	 * Nothing in this class resets it, so it keeps the last recorded value.
	 */
	private short 												mMostRecentNoReconnectReason;
	private final WtcConnectionStatistics 						mConnectionStatistics;
	/**
	 * Fixed for the controller's life and passed to every client connect call together with
	 * APP_VERSION.
	 */
	private final String 										PLATFORM_DESCRIPTION;
	private final String 										APP_VERSION;
	private WaveSessionManagerClientListener 					mClientListener;
	/**
	 * -1 means unset. onScreenOff sets the screen-off time and onScreenOn clears it; the connected
	 * time is set when channels and endpoints become ready and cleared by reset; the
	 * data-disconnect time is set on data loss and cleared on reconnect.
	 */
	private long 												mTimeScreenOffMs = -1;
	private long 												mTimeConnectedMs = -1;
	private long 												mTimeDataDisconnectedMs = -1;

	private WaveSessionEndpointManager 							mEndpointManager;
	private WaveSessionChannelManager 							mChannelManager;
	private WtcClient 											mClient;
	/**
	 * Set together by checkIfChannelsAndEndpointsReady and cleared together by reset;
	 * getChannelsAndEndpointsReady needs both to be true.
	 */
	private boolean 											mAreEndpointsReady;
	/**
	 * Survives soft resets so disconnect handling can tell a failed first sign-in, reported
	 * through RESPONSE_SIGNIN, from a drop after a working session, reported through
	 * RESPONSE_DISCONNECT or handled by reconnecting. Only a hard reset clears it.
	 */
	private boolean												mWereChannelsAndEndpointsEverReady;
	protected WaveConnectInfo 									mConnectInfo;
	private WtcMediaDeviceMicrophone 							mMicrophone;
	private WtcMediaDeviceSpeaker 								mSpeaker;
	private final PushToTalkManager 							mPushToTalkManager;
	private final WaveBroadcastReceiverManager 					mBroadcastReceiverManager;

	private WaveBluetoothManager 									mBTManager;
	private AudioManager 										mAudioManager;
	@SessionControllerState int 									mCurrentState;
	/**
	 * Marks that the last disconnect must not reconnect automatically; requestSignin clears it at
	 * the start of every attempt.
	 */
	private boolean 											mIsStopRequired;
	/**
	 * Keeps checkIfChannelsAndEndpointsReady from calling onChannelsAndEndpointsReady twice in one
	 * session; cleared on CLIENT_DISCONNECTED, DEVICE_CONNECTION_STATE_CHANGE and
	 * RESPONSE_DISCONNECT.
	 */
	private boolean												mChannelsAndEndpointsMessageSent;
	private boolean												mDeviceSupported;
	private boolean 											mPrivateCallDidTimeout;
	/**
	 * Up to 16 channel ids copied in onProfileSelected; each CHANNEL_ACTIVITY removes its channel,
	 * and checkIfChannelsAndEndpointsReady waits until the list is empty.
	 */
	private WtcpChannelIdList									mChannelActivityConfirmationIDList;

	/**
	 * Built once from preferences. Each started sign-in copies its credentials in through
	 * initialize, so onDataConnected and onUserForegrounded can sign in again with them; reset and
	 * the profile-error handling also update it.
	 */
	private final WaveConnectInfo 								mLastStartConnectInfo;
	private boolean 											mBluetoothHeadsetConnected = false;
	private BluetoothAdapter 									mAdapter;
	private boolean 											bluetoothWasDisconnected;
	/**
	 * Reports whether fetching the default Bluetooth adapter raised an exception;
	 * isBluetoothPossible returns it.
	 */
	private boolean 											bluetoothPossible;
	private Handler 											mSavoxHandler;
	private ArrayList<String> mExternalDevices;
	private boolean 											mAreChannelsReady;
	private BluetoothDevice 									mBluetoothDevice;
	private BluetoothGatt 										mBluetoothGatt;
	private ListPreference 										mBTDevicePreference;
	private WaveBluetoothReceiver 								mReceiver;
	private WSDKDataController mDataController;
	private SavoxPTTService 									mService;

	public static final int 									SAVOX_MESSAGE_STATE_CHANGE = 1;
	public static final int 									SAVOX_MESSAGE_READ = 2;
	public static final int 									SAVOX_MESSAGE_DEVICE_NAME = 4;
	public static final int 									SAVOX_MESSAGE_TOAST = 5;

	private boolean 											mBTStarted;

	public WSDKDataController getDataController() {
		return mDataController;
	}


	/**
	 * The same instance is passed to requestAudioFocus and abandonAudioFocus, so an abandon
	 * releases exactly the request this controller made.
	 */
	private AudioManager.OnAudioFocusChangeListener 			mOnAudioFocusChangeListener;
	/**
	 * True between CHANNEL_TALK_STARTED and CHANNEL_TALK_STOPPED; while it is set, SPEAKER_CLOSED
	 * keeps the audio focus.
	 */
	private boolean 											mChannelAudioOngoing;
	/**
	 * Set by requestSignout and cleared by requestSignin; while it is set, data connect and
	 * disconnect callbacks are ignored, so a signed-out session does not reconnect on its own.
	 */
	private boolean 											signoutRequested = false;
	/**
	 * True from the creation of a WtcClient until SESSION_OPEN arrives or the attempt fails. A
	 * requestSignin that runs while it is set takes the replacement branch when building the
	 * client.
	 */
	private boolean clientLocked = false;

	/**
	 * Notification ids passed to the platform manager. TRIVIALS holds the ids that
	 * cancelNotifications clears on every call, whatever the kind of reset.
	 */
	public interface Notifications
	{
		int ONGOING						= 101;
		int DISCONNECTED				= 201;

		int BLUETOOTH_DISCONNECT		= 601;

		int PRIVATE_LINE_STATUS			= 301;
		int PRIVATE_CALL_STATUS			= 302;
		int PRIVATE_CALL_DTMF			= 303;
		int PRIVATE_CALL_MISSED			= 304;

		int CHANNEL_CHANGED				= 401;

		int DEBUG_ERROR					= 501;
		int DEBUG_PING					= 503;
		int DEBUG_STATISTICS			= 504;

		int[] TRIVIALS =
			new int []
			{
				PRIVATE_LINE_STATUS,
				PRIVATE_CALL_STATUS,
				PRIVATE_CALL_DTMF,
				PRIVATE_CALL_MISSED,

				CHANNEL_CHANGED,

				DEBUG_PING
			};
	}

	/**
	 * DATA_CONNECTED is sent as arg1 of DEVICE_CONNECTION_STATE_CHANGE and DATA_DISCONNETED as
	 * arg1 of CLIENT_DISCONNECTED. ERROR_FATAL is the value requestSignin's finally block compares
	 * against to decide whether to sign out.
	 */
	public interface Extras
	{
		short DATA_CONNECTED = 99;
		short DATA_DISCONNETED = 98;
		String ERROR_FATAL = "ERROR_FATAL";
		String ERROR_MESSAGE = "ERROR_MESSAGE";
		String FORCE_SIGNIN = "FORCE_SIGNIN";
		String PASSWORD = "PASSWORD";
		String PROFILE_ID = "PROFILE_ID";
		String PROFILE_NAME = "PROFILE_NAME";
		String SERVER = "SERVER";
		String USERNAME = "USERNAME";
	}

	private static final String 								TAG = WtcLog.TAG(WaveSessionController.class);
	private static final String BLUETOOTH_TAG = "SessionControllerBT";

	public void setBtManager(WaveBluetoothManager btm)
	{
		this.mBTManager = btm;
	}

	public WaveBluetoothManager getBluetoothManager()
	{
		return mBTManager;
	}

	public WaveConnectInfo getLastStartConnectInfo()
	{
		return mLastStartConnectInfo;
	}

	/**
	 * Uses the main looper, so mHandler and all messages posted to it are handled on the
	 * application's main thread.
	 */
	public WaveSessionController(Context context, WSDKPreferences prefs, WaveSessionErrorHandler sessionErrorHandler, Class<?> activityMain, Tracker tracker)
	{
		this(context, prefs, sessionErrorHandler, activityMain, Looper.getMainLooper(), tracker);
	}

	/**
	 * Builds its collaborators in dependency order: the platform manager comes first because the
	 * data connection manager, app description and app version are all taken from it. The context
	 * must also implement PushToTalkManager.EndpointModeManager, or the cast below throws
	 * ClassCastException.
	 */
	public WaveSessionController(Context context, WSDKPreferences prefs, WaveSessionErrorHandler sessionErrorHandler, Class<?> activityMain, Looper looper, Tracker tracker)
	{
    	mContext = context;
    	PushToTalkManager.EndpointModeManager endpointModeManager = (PushToTalkManager.EndpointModeManager) context;
    	mPreferences = prefs;

		mPlatformManager = makeWavePlatformManager(context, prefs, this, activityMain); // Subclasses may override to provide their own implementation.
		mLocationManager = makeWaveLocationManager(context, this, prefs); // Subclasses may override to provide their own implementation.
		mSessionErrorHandler = sessionErrorHandler;
		// Taken from the platform manager, so it is the same instance that the platform manager
		// itself uses.
		mDataConnectionManager = mPlatformManager.getDataConnectionManager();
		mAnalytics = new AnalyticsHelper(this,tracker);

		mHandler = new WtcWeakReferenceHandler<WaveSessionController>(looper, this)
		{
			@Override
			protected void handleMessage(WaveSessionController client, Message m)
			{
				client.handleMessage(m);
			}
		};
		// LinkedHashSet keeps notification order equal to attach order and ignores duplicate adds.
		mHandlers = new LinkedHashSet<WtcWeakReferenceHandler<?>>();
		mHandlersDeferredAttach = new LinkedHashSet<WtcWeakReferenceHandler<?>>();
		mHandlersDeferredDetach = new LinkedHashSet<WtcWeakReferenceHandler<?>>();
		
		// Receives this controller; its start and stop are driven only from the state transitions
		// listed at mReconnectTimer.
		mReconnectTimer = new WaveReconnectTimer(this);
		
		mConnectionStatistics = new WtcConnectionStatistics();
		
		PLATFORM_DESCRIPTION = mPlatformManager.getAppDescription();
		APP_VERSION = mPlatformManager.getAppVersion();
		
		// Shares the same looper as mHandler, so push-to-talk work and session messages run on one
		// thread.
		mPushToTalkManager = new PushToTalkManager(endpointModeManager, mPlatformManager, this, looper);

    	// getPreferences reads through mPlatformManager, so this line must follow its creation;
    	// null extras mean the info starts from stored preferences only.
    	mLastStartConnectInfo = makeWaveConnectInfo(getPreferences(), null);
		mBroadcastReceiverManager = makeWaveBroadcastReceiverManager(mPlatformManager, this);
		
		// If fetching the default adapter throws, Bluetooth is marked impossible and the stack
		// trace is printed; construction goes on either way.
		try {   	      
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothPossible = true;
	    } catch (Exception e) {
	    	bluetoothPossible = false;
	        e.printStackTrace();
		} 
		// requestSignin hands this data controller to every new WtcClient, and
		// checkIfChannelsAndEndpointsReady asks it to refresh group data once the session is
		// ready.
		mDataController = new WSDKDataController(this);
		mBTStarted = false;	
    	mUnsolicitedReconnect = false;
		
		mAudioManager = ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE));
	
		// Only a permanent focus loss releases the focus. Gains and transient losses are ignored,
		// so after a transient loss the request stays registered.
		mOnAudioFocusChangeListener =
			new AudioManager.OnAudioFocusChangeListener()
			{
				@Override public void onAudioFocusChange(int focusChange)
				{
					switch (focusChange)
					{
						case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
							break;
						}
				
						case AudioManager.AUDIOFOCUS_GAIN: {
							break;
						}
						
						case AudioManager.AUDIOFOCUS_LOSS: {
							mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
							break;
						}
				
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
							break;
						}
					}
				}
			};
	}

	/**
	 * Hook for subclasses. The superclass constructor calls it before any subclass field
	 * initializers have run, so an override must not depend on subclass fields.
	 */
	protected WavePlatformManager makeWavePlatformManager(Context context, WSDKPreferences prefs, WaveSessionController sessionController, Class<?> activityMain) {
		return new WavePlatformManager(context, prefs, this, activityMain);
	}

	protected WaveLocationManager makeWaveLocationManager(Context context, WaveSessionController sessionController, WSDKPreferences prefs) {
		return new WaveLocationManager(context, this, prefs);
	}

	/**
	 * Also called from the constructor, with null extras, to build mLastStartConnectInfo; the same
	 * subclass-field rule applies.
	 */
	protected WaveConnectInfo makeWaveConnectInfo(WSDKPreferences prefs, Bundle extras) {
		return new WaveConnectInfo(prefs, extras);
	}

	protected WaveBroadcastReceiverManager makeWaveBroadcastReceiverManager(WavePlatformManager platformManager, WaveSessionController sessionController) {
		return new WaveBroadcastReceiverManager(platformManager, this);
	}


	public AnalyticsHelper getAnalytics() { return mAnalytics; }

	/**
	 * Assigned in the constructor. Field initializers run before the constructor body, so this
	 * null cannot overwrite that assignment.
	 */
	private AnalyticsHelper mAnalytics = null;

	public AudioManager getAudioManager()
	{
		return mAudioManager;
	}
	
	public WtcClient getClient() { return mClient; }

	// Thread-safe via mHandlers
	public void attach(WtcWeakReferenceHandler<?> handler)
	{
		// Attaching a handler that is already present removes it and adds it again, which moves it
		// to the end of the notification order. During a traversal the add is deferred without
		// that check, and LinkedHashSet then keeps the old position of a duplicate.
		if (handler != null)
			synchronized (mHandlers)
			{
				if (!mTraversingHandlers)
				{
					if (mHandlers.contains(handler))
					{
						mHandlers.remove(handler);
						WtcLog.warn(TAG, "Attempted to attach handler for a class that already has one of that type attached");
					}
				 	mHandlers.add(handler);
				}
				else {
					mHandlersDeferredAttach.add(handler);
				}
			}
	}
	
	// Thread-safe via mHandlers
	public void detach(WtcWeakReferenceHandler<?> handler)
	{
		// Deferred removals are applied after deferred additions, so a handler attached and then
		// detached during the same traversal ends up detached.
		if (handler != null)
			synchronized (mHandlers)
			{
				if (!mTraversingHandlers)
					mHandlers.remove(handler);
				else {
					mHandlersDeferredDetach.add(handler);
				}
			}
	}
	
	/**
	 * Removes only pending messages with this code from mHandler's own queue; messages already
	 * delivered to attached handlers are unaffected.
	 */
	public void removeMessageFromQueue(int what)
    {
    	mHandler.removeMessages(what);
	}

    /**
     * Every send helper queues the message; handleMessage runs later on the looper and never
     * inside the caller.
     */
    public void sendEmptyMessage(int what)
    {
    	sendMessage(mHandler, what, 0, 0, null);
    }

	public void sendMessage(int what, int arg1, int arg2, Object obj)
    {
    	sendMessage(mHandler, what, arg1, arg2, obj);
    }

	/**
	 * requestSignin uses this to deliver a sign-in failure 1000 ms later.
	 */
	public void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delayMillis)
	{
		mHandler.sendMessageDelayed(Message.obtain(mHandler, what, arg1, arg2, obj), delayMillis);
	}

	/**
	 * A null handler is silently ignored; otherwise a pooled Message is obtained and queued on
	 * that handler.
	 */
	public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
		if (handler != null)
			Message.obtain(handler, what, arg1, arg2, obj).sendToTarget();
    }

	/**
	 * Asks for transient focus on the music stream so other playback yields during channel or call
	 * audio; restoreMusicStream gives it back using the same listener.
	 */
	private void preemptMusicStream() {
		mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	private void restoreMusicStream() {
		mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
	}

	public boolean wereChannelsAndEndpointsEverReady()
	{
		return mWereChannelsAndEndpointsEverReady;
	}
	
	/**
	 * Picks text from mCurrentState. While CONNECTING with a bad data link it names what is being
	 * waited for; while CONNECTING with good data it says reconnecting over the network type.
	 * While CONNECTED it says connected or connecting over that type, depending on readiness. In
	 * any other state it says disconnecting.
	 */
	public String getConnectionProgressText()
	{
    	String progressText;
    	
    	boolean areChannelsAndEndpointsReady = getChannelsAndEndpointsReady();
    	
		WtcLog.info(TAG, "getConnectionProgressText: areChannelsAndEndpointsReady=" + areChannelsAndEndpointsReady);
    	
    	if (isConnecting())
    	{
    		WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();
    		
    		WtcLog.info(TAG, "getConnectionProgressText: connectionState=" + connectionState);
    		
    		// Only NetworkDisconnected and PhoneOffHook have their own messages; any other non-OK
    		// state falls to the default case.
    		if (connectionState != WaveDataConnectionManager.ConnectionState.OK)
    		{
	    		switch (connectionState)
				{
					case NetworkDisconnected: progressText = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION); break;
					case PhoneOffHook:        progressText = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END); break;
		    		// The fallback text shows the raw enum value and is logged as an error so it
		    		// can be spotted.
		    		default:
		    			WtcLog.error(TAG, "getConnectionProgressText: unhandled connectionState=" + connectionState);
		    			progressText = "Unhandled Network Connection State (" + connectionState + ")";
		    			break;			
				}
    		}
    		else {
			    String connectionTypeText = getConnectionTypeText();
			    
				String fmt = mPlatformManager.getString(R.string.reconnecting_over_formatted);
			    progressText = String.format(fmt, connectionTypeText);
    		}
    	}
    	else if (isConnected()) {
		    // Once CONNECTED, the wording depends only on the cached readiness flags, so the text
		    // can say connecting even though the state is CONNECTED.
		    String connectionTypeText = getConnectionTypeText();

			String fmt = mPlatformManager.getString(areChannelsAndEndpointsReady ? R.string.connected_over_formatted : R.string.connecting_over_formatted);
		    progressText = String.format(fmt, connectionTypeText);
    	}
    	else {
    		// Covers DISCONNECTED and any value outside the three states.
    		progressText = mPlatformManager.getString(R.string.disconnecting);
    	}
    	
		WtcLog.info(TAG, "getConnectionProgressText: progressText=" + WtcString.quote(progressText));

    	return progressText;	
	}
	
	private String getConnectionTypeText()
	{
		WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo = mDataConnectionManager.getDataConnectionInfo();

		return getConnectionTypeText(dataConnectionInfo);
	}

	/**
	 * The connection info picks the resource id, and debug mode is passed in so it may choose a
	 * different string.
	 */
	private String getConnectionTypeText(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo)
	{
		String connectionTypeText;

		boolean isDebugMode = mPlatformManager.getDebugEnabled();
		int connectionTypeResourceId = dataConnectionInfo.getNetworkTypeResourceId(isDebugMode);

		connectionTypeText = mPlatformManager.getString(connectionTypeResourceId);

		WtcLog.info(TAG, "getConnectionTypeText: connectionTypeText=" + WtcString.quote(connectionTypeText));

		return connectionTypeText;
	}

	/**
	 * Returns an empty string before SESSION_OPEN has been handled and after any reset.
	 */
	public String getProxyVersionText() {
		return (mProxyVersionString != null) ? mProxyVersionString.toString() : "";
	}

	public void setBluetoothHeadsetConnected(boolean connected)
	{
		mBluetoothHeadsetConnected = connected;
	}

	public boolean getBluetoothHeadsetConnected()
	{
		return mBluetoothHeadsetConnected;
	}


    public WavePlatformManager getPlatformManager()
    {
    	return mPlatformManager;
    }
    
    public WSDKPreferences getPreferences() { return mPlatformManager.getPreferences(); }
    
	public WaveLocationManager getLocationManager()
	{
		return mLocationManager;
	}


	public WaveSessionChannelManager getChannelManager()
	{
		return mChannelManager;
	}

	public WaveSessionEndpointManager getEndpointManager()
	{
		return mEndpointManager;
	}
	

	public PushToTalkManager getPushToTalkManager()
	{
		return mPushToTalkManager;
	}

	public WaveBroadcastReceiverManager getHeadsetManager() {
		return mBroadcastReceiverManager;
	}
	
	public boolean getAreChannelsReady()
	{
		return (mChannelManager != null) && (mChannelManager.isReady());
	}
	
	/**
	 * Returns null when no session channel manager exists, which is the case from reset until
	 * onProfileSelected runs.
	 */
	public Enumeration<WtcClientChannel> getActivatedChannels()
	{
		return (mChannelManager == null) ? null : mChannelManager.getActivatedChannels();
	}
	
	public boolean getAreEndpointsReady()
	{
		return (mChannelManager != null) && (mChannelManager.isReady());
	}

	/**
	 * Returns null when there is no endpoint manager or no selected channel; otherwise it returns
	 * the endpoints of the selected channel's id.
	 */
	public Enumeration<WtcClientEndpoint> getEndpoints()
	{
		WaveChannelModel selectedChannel = getPreferences().getSelectedChannel();
		return  ((mEndpointManager == null) || (selectedChannel == null)) ? null : mEndpointManager.getEndpointsByChannelId(selectedChannel.getId().intValue());
	}
	
	/**
	 * Reads the cached flags rather than asking the managers; only
	 * checkIfChannelsAndEndpointsReady refreshes them.
	 */
	public boolean getChannelsAndEndpointsReady()
	{
		return mAreChannelsReady && mAreEndpointsReady;
	}

	public WtcClientPhoneLine getPhoneLine()
	{
		WtcClientPhoneLine phoneLine = null;
		// Reads the field once into a local, so a reset that nulls mClient after the check cannot
		// break the calls below.
		WtcClient client = mClient;
		if (client != null)
		{
			WtcClientPhoneLineManager phoneLineManager = client.getPhoneLineManager();
			if (phoneLineManager != null) phoneLine = phoneLineManager.getPhoneLine(0);
		}
		return phoneLine;
	}
	
	public boolean getBluetoothWasDisconnected() { return bluetoothWasDisconnected; }
	public void setBluetoothWasDisconnected(boolean wasDisconnected) { this.bluetoothWasDisconnected = wasDisconnected; }


	/**
	 * Soft teardown used when the data link drops or a cell call starts. The first call moves to
	 * CONNECTING and does a soft reset; a repeat call while already CONNECTING skips the reset.
	 * Since the state is CONNECTING after the first block, the second block always runs: with data
	 * OK it starts the reconnect timer, otherwise it waits for onDataConnected.
	 */
	private void pause(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo, String reason)
	{
		WtcLog.info(TAG, "+pause(deviceConnectionInfo=" + deviceConnectionInfo + ", reason=" + WtcString.quote(reason) + ")");
		
		if (!isConnecting())
		{
			setSessionControllerState(CONNECTING);
				
			reset(true, deviceConnectionInfo, reason);
		}

		if (!isConnected())
		{
			WtcLog.info(TAG, "pause: mDataConnectionManager=" + mDataConnectionManager);
			
			WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();
			
			WtcLog.info(TAG, "pause: connectionState=" + connectionState);
			
			// Starting the timer is only worthwhile when the data connection reports OK; otherwise
			// recovery begins in onDataConnected.
			if (connectionState == WaveDataConnectionManager.ConnectionState.OK)
			{
				WtcLog.info(TAG, "pause: connectionState == ConnectionState.OK; reconnecting via start()");	
				mReconnectTimer.start();
			}
			else
			{
				WtcLog.info(TAG, "pause: connectionState != ConnectionState.OK; waiting for onDataConnected(...)");	
			}
		}
		
		WtcLog.info(TAG, "-pause(deviceConnectionInfo=" + deviceConnectionInfo + ", reason=" + WtcString.quote(reason) + ")");
	}

	// NOTE: soft is 'pause', not 'reset'
	private void reset(boolean soft, WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo, String reason)
	{
		// Tears the session down: stops the readiness poll, closes the open audio devices, closes
		// the listener, disconnects the client, then clears notifications, managers and readiness
		// flags. Soft and hard runs differ in the ONGOING notification, the data connection
		// manager stop mode, the ever-ready flag and how mLastStartConnectInfo resets.
		WtcLog.info(TAG, "+reset(soft=" + soft + ", dataConnectionInfo=" + dataConnectionInfo + ", reason=" + WtcString.quote(reason) + ")");

		// Removing the pending readiness poll first keeps it from running against the managers
		// cleared further down.
		mHandler.removeCallbacks(channelsReadyRunnable);
		
		boolean hard = !soft;
		
		// Audio devices are closed and dropped only when open; a device that is not open stays
		// referenced.
		if ((mMicrophone != null) && mMicrophone.isOpen())
		{
			mMicrophone.close(false, null);
			mMicrophone = null;
		}

		if ((mSpeaker != null) && mSpeaker.isOpen())
		{
			mSpeaker.close(false);
			mSpeaker = null;
		}

		if (mClientListener != null)
		{
			mClientListener.close();
			mClientListener = null;
		}

		if (mClient != null)
		{
			mClient.disconnect();
			mClient = null;
		}

		// cancelNotifications reads the current state, which the caller sets beforehand. pause
		// switches to CONNECTING first, so a pause always clears the DISCONNECTED, error and
		// statistics notifications too.
		cancelNotifications(hard);
		mPlatformManager.onDisconnected(dataConnectionInfo, reason);
		
		mDataConnectionManager.stop(hard);

		// Only a hard reset forgets that the session was ever ready, so after a soft reset
		// disconnects are still handled as drops of a working session.
		if (hard) mWereChannelsAndEndpointsEverReady = false;
		
		mPushToTalkManager.reset();
		mLastStartConnectInfo.reset(hard);	
		
		mProxyVersionString = null;
		
		// Managers are dropped here; the next profile selection builds new ones in
		// onProfileSelected.
		mAreChannelsReady = false;
		mAreEndpointsReady = false;
		mChannelManager = null;
		mEndpointManager = null;

		// The headset and screen broadcast receivers are started again only by the next
		// requestSignin.
		mBroadcastReceiverManager.stop();
		
		if (mTimeConnectedMs != -1) {
			mTimeConnectedMs = -1;
		}
		
		WtcLog.info(TAG, "-reset(soft=" + soft + ", ...)");
	}

	/**
	 * Builds text such as "Connected for X; Screen Off for Y" from the two timestamps, each part
	 * present only when its timestamp is not -1.
	 */
	private String getConnectedDurationSpeech() {
		String result = "";
		
		long timeStartedMs = mTimeConnectedMs;
		long timeNowMs = System.currentTimeMillis();
		
		if (timeStartedMs != -1) {
			long timeConnectedMs = timeNowMs - timeStartedMs;
			
			result += "Connected for " + WaveUtils.getDurationString(timeConnectedMs);
		}
		
		if (mTimeScreenOffMs != -1) {
			long timeScreenOffMs = timeNowMs - mTimeScreenOffMs;
			
			result += "; Screen Off for " + WaveUtils.getDurationString(timeScreenOffMs);
		}
		
		result = result.trim();
		
		// Returns null rather than an empty string when neither timestamp is set.
		if (WtcString.isNullOrEmpty(result)) result = null;
		
		return result;
	}

	// NOTE: hard is 'reset', not 'pause'
    public void cancelNotifications(boolean hard)
    {
    	// TRIVIALS are cleared on every call; ONGOING only on a hard reset; the DISCONNECTED,
    	// error and statistics notifications only while the state is CONNECTING.
    	for (int id : Notifications.TRIVIALS)
    	{
    		mPlatformManager.cancelNotification(id);
    	}
		if (hard)
			mPlatformManager.cancelNotification(Notifications.ONGOING);
    	if (isConnecting())
    	{
			mPlatformManager.cancelNotification(Notifications.DISCONNECTED);
			mPlatformManager.cancelNotification(Notifications.DEBUG_ERROR);
			mPlatformManager.cancelNotification(Notifications.DEBUG_STATISTICS);
    	}
    }

    /**
     * Marks a sign-in that the controller started by itself after data came back;
     * onChannelsAndEndpointsReady skips the RESPONSE_SIGNIN success message for it and then clears
     * the flag.
     */
    private boolean mUnsolicitedReconnect = false;

	/**
	 * Re-signs in with the credentials saved from the last started sign-in, flagged as
	 * unsolicited.
	 */
	public void disconnectedRequestSignIn()
	{
		mUnsolicitedReconnect = true;
		requestSignin(mLastStartConnectInfo);
	}

	/**
	 * Runs synchronously on the caller's thread, including the cloud credential lookup, and
	 * reports its outcome by posting RESPONSE_SIGNIN rather than through a return value.
	 * errorMessage starts as ERROR_FATAL, and each normal exit sets it to null or to a user
	 * message; the finally block signs out only when it still equals ERROR_FATAL.
	 */
	public void requestSignin(WaveConnectInfo connectInfo)
    {
		// Cleared first so that data connect and disconnect callbacks take effect again for this
		// attempt.
		signoutRequested = false;
    	mIsStopRequired = false;

		WtcLog.info(TAG, "+requestSignin(connectInfo=" + connectInfo + ")");

		mConnectInfo = connectInfo;
		
    	String errorMessage = Extras.ERROR_FATAL;

		// Session timing for analytics restarts on every attempt, and the location-sharing timers
		// restart only when sharing is enabled.
		mAnalytics.resetSessionDuration();
		if (mPreferences.getLocationSharingEnabled()) {
			mAnalytics.resetLocationSharingDuration();
			mAnalytics.resetLocationSharingIntervalDuration();
		}

		try
    	{
			// Validation fails when any entry is non-empty, except that a server entry is ignored
			// for cloud users, whose server is replaced by the cloud lookup below. Example: a
			// cloud user with {"SERVER", null, null} passes, while {null, "USERNAME", null} fails
			// for anyone.
			String[] key = connectInfo.validate();
			if ((!WtcString.isNullOrEmpty(key[SERVER_VALIDATION_INDEX]) && !mPreferences.isOnCloudUser())
					|| !WtcString.isNullOrEmpty(key[USERNAME_VALIDATION_INDEX])
					|| !WtcString.isNullOrEmpty(key[PASSWORD_VALIDATION_INDEX]))
    		{
				// Connection information failed validation
				int resId = -1;
				// A specific message is used only when an entry equals its field's literal name.
				// For {null, "USERNAME", null} the result is ERROR_INVALID_USERNAMEORPASSWORD; any
				// other non-empty content gets the formatted message that lists all three entries.
				if(key[SERVER_VALIDATION_INDEX] != null && "SERVER".equals(key[SERVER_VALIDATION_INDEX])) {
					resId = R.string.ERROR_INVALID_SERVER;
				} else if(key[USERNAME_VALIDATION_INDEX] != null && "USERNAME".equals(key[USERNAME_VALIDATION_INDEX])) {
					resId = R.string.ERROR_INVALID_USERNAMEORPASSWORD;
				} else if(key[PASSWORD_VALIDATION_INDEX] != null && "PASSWORD".equals(key[PASSWORD_VALIDATION_INDEX])) {
					resId = R.string.ERROR_INVALID_USERNAMEORPASSWORD;
				}

				if (resId == -1) {
					String fmt = mPlatformManager.getString(R.string.ERROR_INVALID_CONNECTION_INFORMATION_FORMATTED);
					// Casting to Object[] makes the array the varargs list itself, so each of the
					// three entries fills its own format slot instead of the array filling one.
					errorMessage = String.format(fmt, (Object[]) key);
				} else {
					errorMessage = mPlatformManager.getString(resId);
				}
				sendMessage(Messages.RESPONSE_SIGNIN, 0, 0, new WSDKResponseModelSignin(errorMessage));
				return;
			}

			// Sign-in goes ahead only on an OK data connection; otherwise this attempt ends here.
			WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();

			if (connectionState != WaveDataConnectionManager.ConnectionState.OK)
			{
				WtcLog.warn(TAG, "requestSignin: connectionState=" + connectionState);
				
				// When already CONNECTING, onDataConnected will re-sign in once data returns, so
				// the caller just gets a response with a null message.
				if (isConnecting())
				{
					errorMessage = null;
					sendMessage(Messages.RESPONSE_SIGNIN, 0, 0, new WSDKResponseModelSignin(errorMessage));
					return;
				}

		    	switch (connectionState)
				{
					case NetworkDisconnected: errorMessage = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION); break;
					case PhoneOffHook:        errorMessage = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END); break;
		    		// Any other non-OK state leaves errorMessage at ERROR_FATAL, so the finally
		    		// block signs out after the return.
		    		default:
		    			WtcLog.warn(TAG, "requestSignin: unhandled connectionState=" + connectionState);
		    			break;			
				}
				
				// The delayed failure is posted only for a first sign-in; after a session has once
				// been ready, nothing is posted and recovery is left to onDataConnected.
				if (!mWereChannelsAndEndpointsEverReady)
				{
					sendMessageDelayed(Messages.RESPONSE_SIGNIN, 0, 0, new WSDKResponseModelSignin(errorMessage), 1000);
				}
				return;
			}

			// The soft flag equals the ever-ready flag. After a working session this is a soft
			// reset that keeps the ever-ready state; before one it is a hard reset.
			reset(mWereChannelsAndEndpointsEverReady, null, null);
			
			try
			{						
				String server = connectInfo.getServer();
				String username = connectInfo.getUsername();
				String password = connectInfo.getPassword();

				String profileId = connectInfo.getProfileId();

				// Crypto key size, session timeout, codec and audio scale all come from the
				// connect info and are passed unchanged to connect.
				int cryptoKeySize = connectInfo.getKeyExchangeSize();
				byte sessionTimeoutMinutes = connectInfo.getSessionTimeout();
				byte audioCodec = connectInfo.getAudioCodec();
				byte audioScale = connectInfo.getAudioScale();
				String tag = mPlatformManager.getString(R.string.package_code);

				// Cloud users trade their entered username, password and server for session
				// credentials and a server from the cloud locator; these replace the local
				// variables before the URIs are built.
				if (mPreferences.isOnCloudUser())
				{
					WtcLocatorResponse response = WtcLocatorCloud.getCloudLocatorCredentials(username, password, server, mPreferences.getCloudConnectDomain());
	
					// Each recognised cloud error posts RESPONSE_SIGNIN with its own numeric arg1
					// and a text looked up by resource name; errorMessage is cleared before
					// returning, so the finally block does not sign out.
					if (!response.isCloudOK())
					{
						if (response.errorCode == WtcLocatorErrorCodes.CloudLocatorTimeout)
						{
							String text = mPlatformManager.getStringFromUiPackage("login_error_no_servers");
							sendMessage(Messages.RESPONSE_SIGNIN, 20, 0, new WSDKResponseModelSignin(text));
						}
						else if (response.errorCode == WtcLocatorErrorCodes.CloudLocatorCredentials)
						{
							String text = mPlatformManager.getStringFromUiPackage("ERROR_INVALID_USERNAMEORPASSWORD");
							sendMessage(Messages.RESPONSE_SIGNIN, 1, 0, new WSDKResponseModelSignin(text));
						}		 						
						else if (response.errorCode == WtcLocatorErrorCodes.CloudLocatorNoVoiceStackAccess)
						{
							String text = mPlatformManager.getStringFromUiPackage("login_error_no_voicestack_access");
							sendMessage(Messages.RESPONSE_SIGNIN, 22, 0, new WSDKResponseModelSignin(text));
						}
						else if (response.errorCode == WtcLocatorErrorCodes.CloudLocatorNoVoiceStackDefined)
						{
							String text = mPlatformManager.getStringFromUiPackage("login_error_no_voicestack_defined");
							sendMessage(Messages.RESPONSE_SIGNIN, 23, 0, new WSDKResponseModelSignin(text));
						}
						errorMessage = null;
						return;
					}

					// From here on the cloud values are used in place of what the user typed.
					username = response.cloudUserId;
					password = response.cloudPassword;
					server = response.cloudServer;
				}
	
	    		WtcUri[] uriServers; 
	    		// A server string that already names a protocol gives a single URI. A bare server
	    		// gives two locator URIs, built with the flag true and then false, and the client
	    		// receives them in that order.
	    		if (WtcLocator.isServerProtocolString(server))
				{
			    	WtcUri uriServer = WtcLocatorProxy.createLocatorUri(server, false, tag, null);
		    		uriServers = new WtcUri[] { uriServer };
		    	}
				else {
			    	WtcUri uriServer = WtcLocatorProxy.createLocatorUri(server, true, tag, null);
			    	WtcUri uriServerFallback = WtcLocatorProxy.createLocatorUri(server, false, tag, null);
		    		uriServers = new WtcUri[] { uriServer, uriServerFallback };
				}
			    
			    WtcLog.info(TAG, "uriServers=" + WtcUri.toString(uriServers));
			    
				final String license = "{YOUR-LICENSE-GUID}";

				mPlatformManager.setAudioCodec(audioCodec);
        		mMicrophone = mPlatformManager.getMicrophone();
        		mSpeaker = mPlatformManager.getSpeaker();
        		// The speaker ignores received audio until onChannelsAndEndpointsReady turns this
        		// off, so nothing plays before the session is ready.
        		mSpeaker.setIgnoreRx(true);

				// Statistics restart for each attempt; the same object is handed to connect.
				mConnectionStatistics.reset();

				// Registers this controller as the data-connection listener, so onDataConnected
				// and onDataDisconnected begin arriving from here on.
				mDataConnectionManager.start(WaveSessionController.this);

        		// Starts the receivers behind onHeadsetInserted, onHeadsetRemoved, onScreenOff and
        		// onScreenOn; reset stops them.
        		mBroadcastReceiverManager.start();

	        	mDataConnectionManager.getDataConnectionInfo();
	        	
				try {
					// Both branches end with a new WtcClient wired to the shared data controller
					// and a new listener on mHandler. clientLocked stays true until SESSION_OPEN
					// or a failure clears it.
					if (!clientLocked) {
						clientLocked = true;
						mClient = new WtcClient(mMicrophone, mSpeaker, APP_VERSION);
						WtcLog.info(TAG,"clientLocked == false: create new WtcClient for mClient(" + mClient.toString() + ")");
						mClient.setDataController(getDataController());
						mClientListener = new WaveSessionManagerClientListener(mClient, mHandler);
						
					} else {
						// A client still held here is shut down and detached from the data
						// controller before it is replaced.
						if(mClient != null) {
							mClient.shutdown();
							mClient.setDataController(null);
						}

						mClientListener = null;
						mClient = null;

						mClient = new WtcClient(mMicrophone, mSpeaker, APP_VERSION);
						WtcLog.info(TAG,"clientLocked == true: reset mClient and create new WtcClient for mClient(" + mClient.toString() + ")");
						mClient.setDataController(getDataController());
						mClientListener = new WaveSessionManagerClientListener(mClient, mHandler);

					}
					// The ongoing notification shows "signing in" until
					// onChannelsAndEndpointsReady or a data event replaces its text.
					mPlatformManager.showNotification(Notifications.ONGOING, R.string.signing_in);


					// The client gets the listener, the statistics, the ordered URI list, the
					// resolved credentials, the codec settings, the profile id and the device id.
					mClient.connect(mClientListener, mConnectionStatistics, PLATFORM_DESCRIPTION,
							cryptoKeySize, uriServers, username, password, sessionTimeoutMinutes, audioCodec, audioScale, license, profileId, 0, null, mPlatformManager.getDeviceId());

				} catch (WtcClientException.WtcClientUnsupportedCodecException e) {
					// An unsupported codec is reported to the caller and then signs out directly;
					// errorMessage holds a user message, so the finally block does not sign out a
					// second time.
					WtcLog.error(TAG, "requestSignin: WtcClientUnsupportedCodecException audioCodec=" + (int) audioCodec);
					mClient = null;
					clientLocked = false;
					mPlatformManager.cancelNotification(Notifications.ONGOING);
					errorMessage = mPlatformManager.getString(R.string.ERROR_INVALID_AUDIO_CODEC);
					sendMessage(Messages.RESPONSE_SIGNIN, 0, 0, new WSDKResponseModelSignin(errorMessage));
					requestSignout();
					return;
				} catch (NullPointerException e){
					errorMessage = null;
					clientLocked = false;
				}

	        	// Requires mSpeaker to be initialized above
	        	mSpeaker.setStateListener(mClientListener);
    	    
	        	// Credentials are saved for later reconnects only after connect has been issued.
	        	mLastStartConnectInfo.initialize(connectInfo);
	        	
	        	// Moves to CONNECTING so later disconnect messages are handled by
	        	// onClientDisconnected.
	        	if (!isConnecting()) setSessionControllerState(CONNECTING);
	        	
				errorMessage = null;
				return;
			}
			catch (Exception ex)
			{
				// Any other exception sets errorMessage back to ERROR_FATAL and releases the
				// client lock, so the finally block signs out.
				WtcLog.error(TAG, "EXCEPTION: start", ex);
				errorMessage = Extras.ERROR_FATAL;
				clientLocked = false;
			}
    	}
    	finally
    	{
    		// The sign-out depends on equality with the sentinel, not on nullness, so a failure
    		// that carries a user message never triggers it here.
    		if ((errorMessage != null) && errorMessage.equals(Extras.ERROR_FATAL))
    		{
    	    	WtcLog.warn(TAG, "requestSignin" + " errorMessage=" + WtcString.quote(errorMessage));    	    	
    			requestSignout(); // Un-wedge.
    		}
			WtcLog.info(TAG, "-requestSignin(connectInfo=" + connectInfo + ")");
    	}
    }
	

	@Override
	public void onDataConnected(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo)
	{
		// After a sign-out, a returning data link does not start a new session.
		if (signoutRequested) {
			WtcLog.info(TAG, "onDataConnected(): signoutRequested, ignoring");
		} else {
			WtcLog.info(TAG, "onDataConnected(" + deviceConnectionInfo + ")");
			
			if (mTimeDataDisconnectedMs != -1) {
				 long timeDataDisconnectedMs = System.currentTimeMillis() - mTimeDataDisconnectedMs;
				 mTimeDataDisconnectedMs = -1;
			}
			
			// Sets CONNECTING without checking the current state, even when it was DISCONNECTED.
			setSessionControllerState(CONNECTING);
			
			// The notification names the network type of the connection that just came up, not the
			// one the data manager held before.
			String connectionTypeText = getConnectionTypeText(deviceConnectionInfo);
			String fmt = mPlatformManager.getString(R.string.reconnecting_over_formatted);
		    String text = String.format(fmt, connectionTypeText);
			mPlatformManager.showNotification(Notifications.ONGOING, text);
	
			// Use stored session credentials to log-in again.
			disconnectedRequestSignIn();
			
			// arg1 DATA_CONNECTED tells handlers the link came back; the disconnect path posts 0
			// instead.
			sendMessage(Messages.DEVICE_CONNECTION_STATE_CHANGE, Extras.DATA_CONNECTED, 0, null);
		}
	}


	@Override
	public void onDataDisconnected(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo)
	{
		// After a sign-out, losing data does not pause anything or post messages.
		if (signoutRequested) {
			WtcLog.info(TAG, "onDataDisconnected(): signoutRequested, ignoring");
		} else {
			WtcLog.info(TAG, "onDataDisconnected(" + deviceConnectionInfo + ")");			
			
			// Recorded so that onDataConnected can clear it when the link returns.
			mTimeDataDisconnectedMs = System.currentTimeMillis();	
			
			// Soft reset to CONNECTING; when pause performs the reset, getClient() below is
			// already null.
			pause(deviceConnectionInfo, "Data Disconnected");
			
			String text = getConnectionProgressText();
			
			mPlatformManager.showNotification(Notifications.ONGOING, text);

			sendMessage(Messages.DEVICE_CONNECTION_STATE_CHANGE, 0, 0, null);

			// The WaveDataDisconnectedException in this event leads onClientDisconnected not to
			// start the reconnect timer, leaving recovery to onDataConnected.
			WaveSessionEvent.WaveSessionEventDisconnected obj = new WaveSessionEvent.WaveSessionEventDisconnected(getClient(), null, new WaveSessionErrorHandler.WaveDataDisconnectedException(), null) ;
			sendMessage(Messages.CLIENT_DISCONNECTED, Extras.DATA_DISCONNETED, 0, obj);

		}
	}


	@Override
	public void onHeadsetInserted()
	{
		WtcLog.info(TAG, "onHeadsetInserted");

		// A headset change while talking ends the transmission as if the button had been released.
		if (mPushToTalkManager.isInTalkingState())
			// User is talking while the headset state changes.
			// Treat as causing Push-to-Talk to stop.
		{
			// The released state is recorded before the stop, in the same order as
			// onButtonRelease; this path passes the touch-screen source, while onHeadsetRemoved
			// passes the external-button source.
			mPushToTalkManager.buttonPress(false);

			mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.TouchScreenUiView, false);
		}

		// The headphone sound plays only on insertion, whether or not a transmission was stopped.
		mPlatformManager.soundPlayHeadphonesConnected();

		sendEmptyMessage(Messages.HEADSET_STATE_CHANGED);
	}

	@Override
	public void onHeadsetRemoved()
	{
		WtcLog.info(TAG, "onHeadsetRemoved");

		if (mPushToTalkManager.isInTalkingState())
			// User is talking and has unplugged the headset.
			// Treat as causing Push-to-Talk to stop.
		{
			mPushToTalkManager.buttonPress(false);

			mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);
		}

		sendEmptyMessage(Messages.HEADSET_STATE_CHANGED);
	}

	@Override
	public void onScreenOff()
	{
		WtcLog.info(TAG, "onScreenOff");

		// The timestamp is used by getConnectedDurationSpeech and cleared again by onScreenOn.
		mTimeScreenOffMs = System.currentTimeMillis();
	}

	@Override
	public void onScreenOn()
	{
		WtcLog.info(TAG, "onScreenOn");

		String text = "Screen On";

		// Apart from logging, the only effect is resetting mTimeScreenOffMs to -1, so no
		// screen-off time is reported afterwards.
		if (mTimeScreenOffMs != -1) {
			long screenOnDurationMs = System.currentTimeMillis() - mTimeScreenOffMs;
			String durationString = WaveUtils.getDurationString(screenOnDurationMs);

			text += "; Screen Was Off For " + durationString;

			mTimeScreenOffMs = -1;
		}
	}

	@Override 
	public void onButtonPress(int keyCode)
	{
		WtcLog.info(TAG, "onButtonPress()");

		// The key code is not used: any interpreted press records the button and starts
		// push-to-talk from the external-button source.
		mPushToTalkManager.buttonPress(true);

		mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, true);
	}
	
	@Override 
	public void onButtonRelease(int keyCode)
	{
		WtcLog.info(TAG, "onButtonRelease()");

		// Release mirrors onButtonPress: the button state is recorded first, then push-to-talk is
		// stopped for the same source.
		mPushToTalkManager.buttonPress(false);

		mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);
	}

	@Override
	public void onIgnore(int keyCode)
	{
		WtcLog.info(TAG, "onIgnore");
	}

	@Override 
	public void onError(int keyCode)
	{
		// Only the headset hook key gives feedback (error sound and vibration); other key codes
		// are ignored.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_HEADSETHOOK:
				mPlatformManager.soundPlayPttErrorAndVibrate(); 

				break;

			default:
				break;
		}
	}
	
	@Override 
	public void onMotorolaButtonR2(boolean value)
	{
		// The boolean serves both as the button state and as the start or stop request, with the
		// external-button source.
		mPushToTalkManager.buttonPress(value);
		
		mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, value);
	}

	@Override
	public void onUserBackgrounded()
	{
		// Only posts a CLIENT_DISCONNECTED with an event that carries no exception; the client
		// connection is not torn down here. The event is non-null, so onClientDisconnected treats
		// it as unsolicited.
		WaveSessionEvent obj = new WaveSessionEvent.WaveSessionEventDisconnected(getClient(), null, null, null);
		sendMessage(Messages.CLIENT_DISCONNECTED, 0, 0, obj);
	}

	@Override
	public void onUserForegrounded()
	{
		// Automatic reconnect after un-minimize, using the last-used session credentials.
		requestSignin(mLastStartConnectInfo);
	}

	/**
	 * Reflects the last onClientDisconnected decision until the next requestSignin clears it.
	 */
	public boolean isStopRequired() { return mIsStopRequired; }

	/**
	 * Decides, from the disconnect event and the error handler's reading of it, whether to stop
	 * (DISCONNECTED), reconnect with the timer (CONNECTING), or stay CONNECTING without the timer.
	 * It only acts while CONNECTING; handleMessage sets that state first unless the state is
	 * DISCONNECTED. Failures before any ready session are posted as RESPONSE_SIGNIN, later ones
	 * mostly as RESPONSE_DISCONNECT, each with a numeric arg1.
	 */
	protected Message onClientDisconnected(Message msg)
	{
    	if(msg != null)
    	{
			// Location sharing stops for every non-null message, even when the state is
			// DISCONNECTED and nothing else happens.
			locationSharingStop();

			if(isConnecting())
			{
				WtcLog.info(TAG, "+onClientDisconnected(..)");

				WaveSessionEvent obj = (WaveSessionEvent) msg.obj;

				boolean areChannelsAndEndpointsReady = getChannelsAndEndpointsReady();
				WtcLog.info(TAG, "onClientDisconnected: areChannelsAndEndpointsReady=" + areChannelsAndEndpointsReady);

				boolean wereChannelsAndEndpointsEverReady = mWereChannelsAndEndpointsEverReady;
				WtcLog.info(TAG, "onClientDisconnected: wereChannelsAndEndpointsEverReady=" + wereChannelsAndEndpointsEverReady);

				WtcClient client = getClient();

				// The error handler gets the event, whether a session was ever ready, and the
				// current client, and returns the password flag, message texts, notification and
				// stop flag used below.
				WaveSessionErrorHandler.WaveSessionErrorInfo error = mSessionErrorHandler.toErrorInfo(obj, wereChannelsAndEndpointsEverReady, client);

				// An empty password is stored when the error calls for it, so the next sign-in
				// needs a new one.
				if (error.getClearPasswordRequired())
				{
					getPreferences().setPassword("");
				}
		
				String debugSpeech = error.getDebugSpeech();
				String messageUser = error.getMessageUser();
		
				// requestSignout's empty CLIENT_DISCONNECTED has no payload and so counts as
				// solicited; events from the client and the other callbacks count as unsolicited.
				boolean isUnsolicited = obj != null;

				WtcLog.info(TAG, "onClientDisconnected: isUnsolicited=" + isUnsolicited);
		
				WaveNotification notification = error.getNotification();

				if ((isUnsolicited) && (notification != null))
				{
					mPlatformManager.showNotification(notification);
				}

				// Reconnecting is the default, and each rule below may change it;
				// foundConfigReason makes later rule blocks skip once an earlier one has decided.
				boolean isReconnectRequired = true;

				boolean isStopRequired = error.isStopRequired();

				if (isStopRequired)
				{
					mIsStopRequired = true;

					isReconnectRequired = false;
				}

				WtcLog.info(TAG, "onClientDisconnected: isStopRequired=" + isStopRequired);
				WtcLog.info(TAG, "onClientDisconnected: isReconnectRequired=" + isReconnectRequired);

				boolean foundConfigReason = false;

				// A graceful sign-out from the server always stops and is posted as
				// RESPONSE_DISCONNECT with arg1 5.
				if ((debugSpeech != null) && debugSpeech.equalsIgnoreCase("Graceful Sign Out"))
				{
					WtcLog.info(TAG, "onClientDisconnected() Error: debugSpeech=\"Graceful Sign Out\"");

					isReconnectRequired = false;
					mIsStopRequired = true;
					foundConfigReason = true;

					sendMessage(Messages.RESPONSE_DISCONNECT, 5, 0, null);
				}

				// Locator unreachable, connection timeout and proxy not found are the stopping
				// messages; they end reconnecting.
				if ((messageUser != null) && (!foundConfigReason) && isStoppingError(messageUser))
				{
					WtcLog.info(TAG,"onClientDisconnected() isStoppingError=true");
					mIsStopRequired = true;
					isReconnectRequired = false;
					foundConfigReason = true;

					// These three messages are posted as RESPONSE_DISCONNECT with arg1 9, the same
					// number setMostRecentNoReconnectReason records for them.
					if (isLocatorConnectionOrProxyException(messageUser)) {
						sendMessage(Messages.RESPONSE_DISCONNECT, 9, 0, null);
					} else {
						if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED))) {
							WtcLog.info(TAG, "onClientDisconnected() Error: " + mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED) + " - REMOVE THIS CASE, ADD TO SESSION EVENT BLOCK");
							sendMessage(Messages.RESPONSE_DISCONNECT, 15, 0, null);
						} else if(!wereChannelsAndEndpointsEverReady) {
							WtcLog.info(TAG, "onClientDisconnected() Error: isStoppingError=true: signing out - REMOVE THIS CASE, ADD TO SESSION EVENT BLOCK");
							sendMessage(Messages.RESPONSE_DISCONNECT, 5, 0, null);
						} else {
							isReconnectRequired = true;
						}
					}
				}

				if ((obj != null) && (!foundConfigReason))
				{
					// A user with neither channels nor phone lines cannot use the session, so
					// reconnecting stops; arg1 16 goes with RESPONSE_SIGNIN before the first ready
					// session and with RESPONSE_DISCONNECT after it.
					if (obj instanceof WaveSessionEvent.WaveSessionEventNoChannelsAndNoPhoneLinesError)
					{
						WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventNoChannelsAndNoPhoneLinesError");

						{
							mIsStopRequired = true;
							isReconnectRequired = false;

							if(!wereChannelsAndEndpointsEverReady){
								sendMessage(Messages.RESPONSE_SIGNIN, 16, 0, new WSDKResponseModelSignin(messageUser));
							} else {
								sendMessage(Messages.RESPONSE_DISCONNECT, 16, 0, null);
							}
						}
					}
					else if (obj instanceof WaveSessionEvent.WaveSessionEventSetCredentialsError)
					{
						WaveSessionEvent.WaveSessionEventSetCredentialsError sseScce = (WaveSessionEvent.WaveSessionEventSetCredentialsError) obj;
						int errorCode = sseScce.mErrorCode.getErrorCode();

						// An invalid profile id is replaced by the first listed profile while
						// reconnecting stays on, so the next attempt signs in with that profile.
						if (errorCode == WtcpConstants.WtcpErrorCodes.InvalidProfileId)
						{
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSetCredentialsError: WtcpErrorCodes.InvalidProfileId");

							if (sseScce.mProfiles != null) {
								String profileId = ((WtcpProfileInfo) sseScce.mProfiles.elementAt(0)).id;

								mLastStartConnectInfo.setProfileId(profileId);
							}
						}
						else if (errorCode == WtcpConstants.WtcpErrorCodes.UserHasNoProfile)
						{
							// No profile at all stops reconnecting; arg1 6 is posted through
							// RESPONSE_SIGNIN or RESPONSE_DISCONNECT, depending on whether a
							// session was ever ready.
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSetCredentialsError: WtcpErrorCodes.UserHasNoProfile");

							mIsStopRequired = true;
							isReconnectRequired = false;

							if(!wereChannelsAndEndpointsEverReady){
								sendMessage(Messages.RESPONSE_SIGNIN, 6, 0, new WSDKResponseModelSignin(messageUser));
							} else {
								sendMessage(Messages.RESPONSE_DISCONNECT, 6, 0, null);
							}
						}
						else if (errorCode == WtcpConstants.WtcpErrorCodes.InvalidUsernameOrPassword)
						{
							// Bad credentials stop reconnecting and clear the stored password
							// after the response is posted, so auto-login cannot retry them.
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSetCredentialsError: WtcpErrorCodes.InvalidUsernameOrPassword");

							mIsStopRequired = true;
							isReconnectRequired = false;

							if(!wereChannelsAndEndpointsEverReady){
								sendMessage(Messages.RESPONSE_SIGNIN, 1, 0, new WSDKResponseModelSignin(messageUser));
							} else {
								sendMessage(Messages.RESPONSE_DISCONNECT, 1, 0, null);
							}

							mPreferences.setPassword("");
						}
						else if(errorCode == 23 || errorCode == 6) // TooMany or LicenseMaxReach
						{
							// Both error codes share arg1 14 and stop reconnecting; only the
							// logged name differs.
							String code = errorCode == 23 ? "TWtcpErrorCodes.TooMany" : "WtcpErrorCodes.LicenseMaxReach";
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSetCredentialsError: " + code);

							mIsStopRequired = true;
							isReconnectRequired = false;

							if(!wereChannelsAndEndpointsEverReady){
								sendMessage(Messages.RESPONSE_SIGNIN, 14, 0, new WSDKResponseModelSignin(messageUser));
							} else {
								sendMessage(Messages.RESPONSE_DISCONNECT, 14, 0, null);
							}
						}
						else {
							// Other credential error codes are only logged; the earlier reconnect
							// decision stands.
							WtcLog.error(TAG, "onClientDisconnected() Error: WaveSessionEventSessionClose: Unhandled errorCode=" + errorCode);
						}
					}
					else if (obj instanceof WaveSessionEvent.WaveSessionEventSessionClose)
					{
						WaveSessionEvent.WaveSessionEventSessionClose sseSc = (WaveSessionEvent.WaveSessionEventSessionClose) obj;
						int errorCode = sseSc.mErrorCode.getErrorCode();

						// TryAgain keeps the default, so the reconnect timer starts below.
						if (errorCode == WtcpConstants.WtcpErrorCodes.TryAgain)
						{
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSessionClose: errorCode=TryAgain(" + errorCode + ")");	
						}
						else if (errorCode == WtcpConstants.WtcpErrorCodes.InvalidProfileId)
						{
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSessionClose: errorCode=InvalidProfileId(" + errorCode + ")");

							mIsStopRequired = true;
							isReconnectRequired = false;

							// Replacing messageUser makes setMostRecentNoReconnectReason record 6,
							// matching the arg1 of the RESPONSE_DISCONNECT posted next.
							messageUser = mContext.getString(R.string.ERROR_PROFILE_ERROR);
							sendMessage(Messages.RESPONSE_DISCONNECT, 6, 0, null);
						}
						else if (errorCode == WtcpConstants.WtcpErrorCodes.OK)
						{
							// A session close with OK stops reconnecting without posting any
							// response.
							WtcLog.info(TAG, "onClientDisconnected() Error: WaveSessionEventSessionClose: errorCode=OK(" + errorCode + ")");

							mIsStopRequired = true;
							isReconnectRequired = false;
						}
						else {
							WtcLog.error(TAG, "onClientDisconnected() Error: WaveSessionEventSessionClose: Unhandled errorCode=" + errorCode);
						}
					}
					else if (obj instanceof WaveSessionEvent.WaveSessionEventDisconnected)
					{
						// Most exception types are only logged and leave the earlier decision in
						// place, normally a reconnect.
						if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof SocketException)
						{
							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = java.net.SocketException");
						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackMessageReceiveResponseUnexpectedException) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackException.WtcStackMessageReceiveResponseUnexpectedException");

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackMessageRequestResponseTimeoutException) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackException.WtcStackMessageRequestResponseTimeoutException");

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackRemoteDisconnectException) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackException.WtcStackRemoteDisconnectException");

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcSocketTimeoutException) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcSocketTimeoutException");
						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcLocatorException.WtcLocatorErrorException) {
							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcLocatorErrorException");

							// Locator errors post RESPONSE_SIGNIN with 24 when the error code is 5
							// and with 9 otherwise; the reconnect decision is not changed here.
							if(((WtcLocatorException.WtcLocatorErrorException)((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException).errorCode == 5) {
								sendMessage(Messages.RESPONSE_SIGNIN, 24, 0, new WSDKResponseModelSignin(messageUser));
							} else {
								sendMessage(Messages.RESPONSE_SIGNIN, 9, 0, new WSDKResponseModelSignin(messageUser));
							}

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackProxyLocateLocatorException) {
							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackProxyLocateLocatorException");

							// A failed proxy locate is reported only before the first ready
							// session; reconnecting is not changed.
							if(!wereChannelsAndEndpointsEverReady){
								sendMessage(Messages.RESPONSE_SIGNIN, 17, 0, new WSDKResponseModelSignin(messageUser));
							}

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackSessionCloseException) {
							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackSessionCloseException");

							// Any close code other than 19 stops reconnecting and is posted as
							// RESPONSE_DISCONNECT with 9; code 19 keeps the reconnect default.
							if (((WtcStackException.WtcStackSessionCloseException)((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException).errorCode.getErrorCode() != 19) {
								mIsStopRequired = true;
								isReconnectRequired = false;

								sendMessage(Messages.RESPONSE_DISCONNECT, 9, 0, null);
							}
						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WtcStackException.WtcStackProxyConnectException) {
							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = WtcStackProxyConnectException");

							// A proxy connect failure stops reconnecting only before the first
							// ready session; after one, the reconnect default stands.
							if(!mWereChannelsAndEndpointsEverReady) {

								// No Connection Error Disables Autologin
								mIsStopRequired = true;
								isReconnectRequired = false;

								sendMessage(Messages.RESPONSE_SIGNIN, 9, 0, new WSDKResponseModelSignin(messageUser));
							}

						} else if(((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof SocketException) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = SocketException: Airplane Mode triggers this");

						} else if (((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException instanceof WaveSessionErrorHandler.WaveDataDisconnectedException) {
							
							// Both branches turn reconnecting off; after a ready session the stop
							// flag is also cleared, so the outcome below is CONNECTING without the
							// timer, waiting for onDataConnected.
							if(!mWereChannelsAndEndpointsEverReady) {
								isReconnectRequired = false;
							} else {
								isReconnectRequired = false;
								mIsStopRequired = false;
							}

						} else if(((WaveSessionEvent.WaveSessionEventDisconnected)obj).mException == null) {

							WtcLog.info(TAG, "WaveSessionEventDisconnected.mException = NULL: Airplane Mode / Cell Calls triggers this");

						}
					}
				}

				// Stopping also records the numeric reason for the final user message. The
				// reconnect branch is taken whenever isReconnectRequired is true, even if
				// mIsStopRequired is still set.
				if (mIsStopRequired && !isReconnectRequired)
				{
					WtcLog.info(TAG, "onClientDisconnected(): stop reconnect, set state to DISCONNECTED");
					mReconnectTimer.stop();
					setSessionControllerState(DISCONNECTED);
					setMostRecentNoReconnectReason(messageUser);
				}
				else if (isReconnectRequired)
				{
					// Starting the timer from CONNECTING lets a later SESSION_OPEN or connected
					// RESPONSE_SIGNIN stop it.
					WtcLog.info(TAG, "onClientDisconnected(): start reconnect timer, set state to CONNECTING");
					
					setSessionControllerState(CONNECTING);
					
					mReconnectTimer.start();
				}
				else if (!isReconnectRequired)
				{
					// Reaches here when reconnecting is off but no stop is required, such as a
					// data loss after a ready session; recovery then comes from onDataConnected or
					// a new requestSignin.
					WtcLog.info(TAG, "onClientDisconnected(): stop reconnect timer, set state to CONNECTING");
					setSessionControllerState(CONNECTING);
				}

				if (mPlatformManager.getDebugEnabled())
				{
					String text = "mReconnectAttempts=" + mReconnectTimer.getReconnectAttempts();
					mPlatformManager.showNotification(Notifications.DEBUG_STATISTICS, text);
				}
		
				WtcLog.info(TAG, "-onClientDisconnected(..)");	
			}		
    	}

	    // Returned unchanged, so handleMessage passes the same message on to the attached
	    // handlers.
	    return msg;
	}

	/**
	 * Matches only the exact localized strings from mContext for locator unreachable, connection
	 * timeout and proxy not found.
	 */
	private boolean isLocatorConnectionOrProxyException(String messageUser) {
		if(messageUser != null) {
			if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE))) {
				WtcLog.info(TAG, "onClientDisconnected() Error: " + mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE) + " - REMOVE THIS CASE, ADD TO SESSION EVENT BLOCK");
				return true;
			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT))) {
				WtcLog.info(TAG, "onClientDisconnected() Error: " + mContext.getString(R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT) + " - REMOVE THIS CASE, ADD TO SESSION EVENT BLOCK");
				return true;
			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND))) {
				WtcLog.info(TAG, "onClientDisconnected() Error: " + mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND) + " - REMOVE THIS CASE, ADD TO SESSION EVENT BLOCK");
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for an exact match with one of the same three localized strings; a null message
	 * gives false.
	 */
	private boolean isStoppingError(String messageUser) {
		return messageUser != null &&
				(messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE)) ||
						messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT)) ||
						messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND)));
	}

	/**
	 * Maps a user message back to a numeric reason. A message that matches none of these leaves
	 * the previous reason in place; for example, the proxy-unreachable text maps to 9 like the
	 * other three locator and proxy texts.
	 */
	private void setMostRecentNoReconnectReason(String messageUser) {
		if(messageUser != null) {
			if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE)) ||
					messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT)) ||
					messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND)) ||
					messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_UNREACHABLE))) {

				mMostRecentNoReconnectReason = 9;

			} else if (messageUser.equals(mContext.getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD))) {
				mMostRecentNoReconnectReason = 1;
			} else if (messageUser.equals(mContext.getString(R.string.ERROR_PROFILE_ERROR))) {
				mMostRecentNoReconnectReason = 6;
			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED))) {
				mMostRecentNoReconnectReason = 5;
			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED))) {
				mMostRecentNoReconnectReason = 15;
			} else if (messageUser.equals(mContext.getString(R.string.ERROR_TALKGROUPPHONELINE_ERROR))) {
				mMostRecentNoReconnectReason = 16;

			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_NOT_FOUND))) {
				mMostRecentNoReconnectReason = 2;

			} else if (messageUser.equals(mContext.getString(R.string.EXCEPTION_HANDLER_CELL_CALL))) {
				mMostRecentNoReconnectReason = 4;
			}
		}
	}

	public short getMostRecentNoReconnectReason() {
		return mMostRecentNoReconnectReason;
	}

	private void onSessionConnectReceived(WaveSessionEvent.WaveSessionEventSessionOpen obj) {
		mProxyVersionString = obj.mProxyVersionString;
	}

	/**
	 * Path for when the server chose no profile (index -1): mLastStartConnectInfo picks one from
	 * the sorted list, and the client is told its id. The channel and endpoint managers are built
	 * only in onProfileSelected.
	 */
	private void onProfileListReceived(WaveSessionEvent.WaveSessionEventProfileListReceived obj)
	{
		WtcClient client = obj.mClient;
		byte selectedIndex = obj.mProfileIndex;
		WtcpProfileInfoList profiles = obj.mProfilesSorted;
		
		// An index other than -1 is only logged; processing continues with the same selection
		// logic.
		if (selectedIndex != -1)
			WtcLog.error(TAG, "onProfileListReceived: Unexpected selectedProfileIndex != -1; onProfileSelected should have been called instead");

		WtcpProfileInfo profileInfoSelected = mLastStartConnectInfo.onProfileListReceived(selectedIndex, profiles);

		WtcLog.info(TAG, "onProfileListReceived: Selecting Profile " + WtcString.quote(profileInfoSelected.name));
		
		client.setProfile(profileInfoSelected.id);
	}

	@SuppressLint("UseSparseArrays")
	private void onProfileSelected(WaveSessionEvent.WaveSessionEventProfileSelected obj)
	{
		WtcClient client = obj.mClient;
		byte selectedIndex = obj.mProfileIndex;
		WtcpProfileInfoList profiles = obj.mProfilesSorted;
		
		if (selectedIndex == -1)
			WtcLog.error(TAG, "onProfileSelected: Unexpected selectedProfileIndex == -1; onProfileListReceived should have been called instead");
		
		// The same selection logic as onProfileListReceived also updates the saved connect info
		// with the chosen profile.
		WtcpProfileInfo profileInfoSelected = mLastStartConnectInfo.onProfileListReceived(selectedIndex, profiles);

		WtcLog.info(TAG, "onProfileListReceived: Selected Profile " + WtcString.quote(profileInfoSelected.name));
		
		WtcClientEndpointManager endpointManager = client.getEndpointManager();
		
		// New managers replace any left from the previous session; reset cleared the old ones.
		mEndpointManager = new WaveSessionEndpointManager(mPreferences, endpointManager);

		WtcpChannelInfoList channels = obj.mChannels;
		
		if (channels != null)
			channels.size();
		
		WtcClientChannelManager clientChannelManager = client.getChannelManager();
		
		WtcLog.info(TAG, "onProfileSelected: Creating WaveSessionChannelManager with channels=" + channels);

		// The channel manager starts from the channel list in the event and supplies the preferred
		// ids to activate.
		mChannelManager = new WaveSessionChannelManager(mPreferences, clientChannelManager, channels);

		WtcpChannelIdList channelIDs = mChannelManager.getPreferredChannelsIdList();
		WtcLog.info(TAG, "onProfileSelected: ChannelIDs to activate: " +  channelIDs.toString());

		// At most 16 channels await activity confirmation
		int size = (channelIDs.size() < 17) ? channelIDs.size() : 16;
		WtcInt32[] ids = new WtcInt32[size];
		for (int i = 0; i < size; i++) {
			ids[i] = (WtcInt32) channelIDs.elementAt(i);
		}

		// Built from a separate array, so removals from this list do not change channelIDs.
		mChannelActivityConfirmationIDList = new WtcpChannelIdList();
		mChannelActivityConfirmationIDList.addElements(ids);
		WtcLog.info(TAG, "channelActivityConfirmationIDList: " + mChannelActivityConfirmationIDList.toString());

		// With nothing to confirm, the session is declared ready at once, and the flags are set so
		// checkIfChannelsAndEndpointsReady does not announce it a second time.
		if (WtcpList.isNullOrEmpty(mChannelActivityConfirmationIDList))
		{
			WtcLog.info(TAG, "channelActivityConfirmationIDList size is 0");
			onChannelsAndEndpointsReady();
			mChannelsAndEndpointsMessageSent = true;
			mWereChannelsAndEndpointsEverReady = true;
		}

		if (mPlatformManager.getDebugEnabled())
	    {
			int count = channelIDs.size();
			String channelsText = mPlatformManager.getQuantityString(R.plurals.num_channels, count, count);
		    String fmt = mPlatformManager.getString(R.string.channels_activating_formatted);
		    String text = String.format(fmt, channelsText);
			mPlatformManager.showNotification(Notifications.ONGOING, text);
	    }
		WtcLog.info(CHANNEL_ACTIVATION_TAG , "activatingOrActivatedChannels = " + channelIDs);
		// Tracks activations still pending; onChannelActivated and
		// checkActivatingOrActivatedChannels remove ids as channels report activated.
		activatingOrActivatedChannels = channelIDs;
		clientChannelManager.activate(channelIDs, true); 

		WtcClientPhoneLineManager phoneLineManager = client.getPhoneLineManager();
		if (phoneLineManager != null)
		   {
			WtcClientPhoneLine line = phoneLineManager.getPhoneLine(0);
			if (line != null)
			{
				line.activate(true);
			}
		}
	}

	/**
	 * Prunes ids whose channel already reports activated, so the timeout runnable can finish once
	 * all have activated.
	 */
	private void checkActivatingOrActivatedChannels() {

		if (mChannelManager != null && mChannelManager.getClientChannelManager() != null) {

			// Walks backwards so a removal does not shift the indexes still to be visited.
			for (int i = activatingOrActivatedChannels.size() - 1; i >= 0; i--) {
				WtcClientChannel channel = mChannelManager.getClientChannelManager().getChannel(((WtcInt32) activatingOrActivatedChannels.elementAt(i)).value);
				if (channel != null && channel.isActivated() && activatingOrActivatedChannels.contains(channel.getIdSession())) {
					activatingOrActivatedChannels.removeElement(channel.getIdSession());
					WtcLog.info(CHANNEL_ACTIVATION_TAG , "activatingOrActivatedChannels.removeElement(" + channel.getIdSession().value + " - " + channel.getName() + ")");
				}
			}
		}
	}

	private WtcpChannelIdList activatingOrActivatedChannels = new WtcpChannelIdList();

	/**
	 * Replaces the tracked list; later pruning and activation removals work on the list passed in.
	 */
	public void setActivatingOrActivatedChannels(WtcpChannelIdList ids) {
		activatingOrActivatedChannels = ids;
		WtcLog.info(CHANNEL_ACTIVATION_TAG , "activatingOrActivatedChannels = " + ids);
	}

	private void onConfigChange(WaveSessionEvent.WaveSessionEventConfigChange obj)
	{
		int changeType = obj.mChangeType;
		

		WtcLog.info(TAG, "onConfigChange: changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType));
		
		// Case 1 has no break: an added channel is queued for activation when the list is under
		// the activation maximum and is then passed to the channel manager like cases 2 to 4.
		switch (changeType)
		{
			// Channel added
			case 1:

				if (activatingOrActivatedChannels.size() < mPreferences.getChannelsToActivateMax()) {
					WtcLog.info(CHANNEL_ACTIVATION_TAG, "activatingOrActivatedChannels.addElement(" + obj.mChannelId + ")");
					activatingOrActivatedChannels.addElement(new WtcInt32(obj.mChannelId));
				}

			// Channel removed
			case 2:
			case 3:
			case 4:

			if (mChannelManager != null)
				mChannelManager.onConfigChange(obj);
			break;

			// Profile
			case 5:
				// A profile change only renames the matching entry in the saved sorted profiles.
				getLastStartConnectInfo().updateProfileNameInProfilesSorted(obj.mProfileName);
				break;
		
			default:
				break;
		}
		
		// After a removal, a user left with no channels and no phone line gets RESPONSE_DISCONNECT
		// with 16, the same code as the no-channels-and-no-phone-lines disconnect.
		if (changeType == 2)
		{
			if ( mChannelManager != null )
			{
				if (mChannelManager.getAllChannelsInfosSorted().size() == 0 && getPhoneLine() == null)
				{
					WtcLog.info(TAG, "onConfigChange: Error: After removing channel, user now has 0 channels and no phone number, RESPONSE_DISCONNECT sent out.");
					sendMessage(Messages.RESPONSE_DISCONNECT, 16, 0, null);
				}
			}
		}
	}

	/**
	 * Applies the stored mute preference when the server state differs, removes the id from the
	 * pending list, and once the readiness flags are set either finishes or schedules a re-check.
	 * onChannelsAndEndpointsReady runs here only when the state is not already CONNECTED, so it
	 * does not repeat after the first success.
	 */
	private void onChannelActivated(WaveSessionEvent.WaveSessionEventChannelActivated obj)
	{
		WtcClientChannel channel = obj.mChannel;
		
		
		WtcLog.info(TAG, "onChannelActivated: Checking channel=" + channel);
		
		int channelId = channel.getIdSession().value;
		
		WaveChannelModel channelPreference = getPreferences().getChannel(channelId);
		
		if (channelPreference == null)
		{
			WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId + " has no Preferences");
		}
		else {
			boolean mutedPreference = channelPreference.getIsMuted();
			boolean mutedActual = channel.isMuted();
			
			// The stored preference wins: the channel is muted or unmuted to match it.
			if (mutedActual != mutedPreference)
			{
				WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId + " mutedActual(" + mutedActual + ") != mutedPreference(" + mutedPreference + "); channel.mute(" + mutedPreference + ")");
				
				channel.mute(mutedPreference);
			}
		}

		WtcLog.info(CHANNEL_ACTIVATION_TAG, "activatingOrActivatedChannels.removeElement(" + channelId + " - " + channel.getName() + ")");
		// Removed before the readiness check below, so the last activation leaves the list empty.
		activatingOrActivatedChannels.removeElement(new WtcInt32(channelId));

		if (mChannelManager != null) {

			mChannelManager.onChannelActivated(obj);

			if (getChannelsAndEndpointsReady()) {
				if (activatingOrActivatedChannels.size() == 0) {
					// Cancels a pending timeout check before finishing, then the tracked list is
					// replaced with a new empty one.
					mHandler.removeCallbacks(activatingOrActivatedChannelsRunnable);

					if (mClient != null && mClient.getEndpointManager() != null) {
						WtcLog.info(CHANNEL_ACTIVATION_TAG, "onChannelActivated(): onChannelsAndEndpointsReady()");
						mClient.getEndpointManager().onChannelsAndEndpointsReady();
						if (!isConnected()) {
							onChannelsAndEndpointsReady();
						}
					}

					activatingOrActivatedChannels = new WtcpChannelIdList();
				} else {
					// Channels are still pending, so the timeout runnable re-checks after
					// CHANNEL_ACTIVATION_TIMEOUT (2000 ms).
					mHandler.postDelayed(activatingOrActivatedChannelsRunnable, CHANNEL_ACTIVATION_TIMEOUT);
				}
			}
		}
	}

	private void onChannelDeactivated(WaveSessionEvent.WaveSessionEventChannelDeactivated obj, boolean wasRemoved)
	{
		WaveChannelModel priorActivatedChannel = new WaveChannelModel(obj.mChannel);

		// arg1 1 in CHANNEL_DEACTIVATED marks a removed channel, whose stored preference is
		// cleared; mChannelManager must exist when this runs.
		if (wasRemoved && priorActivatedChannel != null)
		{
			mPreferences.clearChannel(priorActivatedChannel);
		}
		mChannelManager.onChannelDeactivated(obj);
	}

	protected void onChannelActivity(WaveSessionEvent.WaveSessionEventChannelActivity obj)
	{
		// Each activity report confirms its channel; once the list is empty,
		// checkIfChannelsAndEndpointsReady can declare the session ready.
		if(!WtcpList.isNullOrEmpty(mChannelActivityConfirmationIDList))
		{
			mChannelActivityConfirmationIDList.removeElement(obj.mChannel.getIdSession());
			WtcLog.info(TAG, "removing channelID=" + obj.mChannel.getIdSession() + " from channelActivityConfirmationIDList. Updated List=" + mChannelActivityConfirmationIDList.toString());
		}
	}

	private Runnable activatingOrActivatedChannelsRunnable = new Runnable() {
		@Override
		public void run() {

			mHandler.removeCallbacks(activatingOrActivatedChannelsRunnable);

			// Finishes when nothing is pending or when the count of activated channels equals the
			// activation maximum; otherwise it prunes activated ids and checks again every 2000
			// ms.
			if (activatingOrActivatedChannels.size() == 0 || (getChannelManager() != null && getChannelManager().getActivatedChannelsSize() == mPreferences.getChannelsToActivateMax())) {
				if (mClient != null && mClient.getEndpointManager() != null) {
					WtcLog.info(CHANNEL_ACTIVATION_TAG, "activatingOrActivatedChannelsRunnableStarted: onChannelsAndEndpointsReady()");
					mClient.getEndpointManager().onChannelsAndEndpointsReady();
					if (!isConnected()) {
						onChannelsAndEndpointsReady();
					}
				}
				activatingOrActivatedChannels = new WtcpChannelIdList();
			} else {
				checkActivatingOrActivatedChannels();
				WtcLog.info(CHANNEL_ACTIVATION_TAG, "activatingOrActivatedChannelsRunnableStarted: activatedOrActivatedChannels.size != 0 (postDelay by " + CHANNEL_ACTIVATION_TIMEOUT + "ms)");

				// Rescheduling happens only while CONNECTING or after a session was once ready, so
				// after a sign-out the runnable stops.
				if (isConnecting() || mWereChannelsAndEndpointsEverReady) {
					mHandler.postDelayed(activatingOrActivatedChannelsRunnable, CHANNEL_ACTIVATION_TIMEOUT);
				}
			}
		}
	};

	/**
	 * Polled by channelsReadyRunnable. Ready means both flags set, a channel manager with
	 * activated channels, and an empty confirmation list; it then announces once, marks
	 * ever-ready, refreshes group data and stops polling. When the flags are not yet set, it
	 * recomputes them from the channel manager. On first becoming ready it empties the
	 * confirmation list and runs again, so activity confirmations are no longer awaited.
	 */
	private void checkIfChannelsAndEndpointsReady() {
		
		WtcLog.info(TAG, "ChannelsAndEndpointsReady=" + getChannelsAndEndpointsReady());

		// Null until the first onProfileSelected, so polling before a profile is chosen does
		// nothing.
		if (mChannelActivityConfirmationIDList == null)
			return;

		if(mChannelActivityConfirmationIDList.size() > 0)
			WtcLog.info(CHANNEL_ACTIVATION_TAG, "channelActivityConfirmationIDList.size()=" + mChannelActivityConfirmationIDList.size());

		if (getChannelsAndEndpointsReady() && mChannelManager != null && mChannelManager.getActivatedChannels() != null && mChannelActivityConfirmationIDList.size() == 0) {

			WtcLog.warn(CHANNEL_ACTIVATION_TAG, "checkIfChannelsAndEndpointsReady: mAreChannelsReady=true && mAreEndpointsReady=true");

			if (!mChannelsAndEndpointsMessageSent) {
				WtcLog.warn(CHANNEL_ACTIVATION_TAG, "checkIfChannelsAndEndpointsReady");
				mChannelsAndEndpointsMessageSent = true;

				onChannelsAndEndpointsReady();
			}

			WtcLog.warn(CHANNEL_ACTIVATION_TAG, "checkIfChannelsAndEndpointsReady: mWereChannelsAndEndpointsEverReady=true");

			mWereChannelsAndEndpointsEverReady = true;

			// Group data is refreshed on every ready pass, not only on the first announcement.
			mDataController.updateGroupData();

			mHandler.removeCallbacks(channelsReadyRunnable);

			WtcLog.info(CHANNEL_ACTIVATION_TAG, "checkIfChannelsAndEndpointsReady(): onChannelsAndEndpointsReady()");
			try {
				mClient.getEndpointManager().onChannelsAndEndpointsReady();
			} catch (NullPointerException e) { }

		} else if (!getChannelsAndEndpointsReady()) {

			// Endpoint readiness is copied from channel readiness; no separate endpoint check is
			// made.
			mAreChannelsReady = getAreChannelsReady();
			mAreEndpointsReady = mAreChannelsReady;

			if (getChannelsAndEndpointsReady() && !mChannelsAndEndpointsMessageSent) {
				WtcLog.info(CHANNEL_ACTIVATION_TAG, "ChannelsAndEndpointsReady()=true, recalling checkIfChannelsAndEndpointsReady()..");

				// Emptying the list lets the recursive call pass the confirmation condition
				// straight away.
				mChannelActivityConfirmationIDList = new WtcpChannelIdList();

				checkIfChannelsAndEndpointsReady();
			}
		}
	}

	/**
	 * Marks CONNECTED, tells handlers, records the connected time, lets the speaker play received
	 * audio, and refreshes the ongoing notification. It also starts location sharing if enabled
	 * and routes Bluetooth audio when a push-to-talk device is set. Finally it posts sign-in
	 * success unless the controller started this sign-in itself.
	 */
	protected void onChannelsAndEndpointsReady()
	{
		setSessionControllerState(CONNECTED);
		sendEmptyMessage(Messages.CHANNELS_AND_ENDPOINTS_READY);

		mTimeConnectedMs = System.currentTimeMillis();
		mDataConnectionManager.getDataConnectionInfo();

		// Reverses the setIgnoreRx(true) from requestSignin, so received audio plays only from
		// here on.
		mSpeaker.setIgnoreRx(false);

	    if (mPlatformManager.getDebugEnabled())
	    {
	    	String channelsText = mPlatformManager.getString(R.string.channels);
		    String fmt = mPlatformManager.getString(R.string.channels_activated_formatted);
		    String text = String.format(fmt, channelsText);
			
			mPlatformManager.showNotification(Notifications.ONGOING, text);
	    }

		// Computed after CONNECTED is set; the wording still depends on the readiness flags.
		String text = getConnectionProgressText();
		mPlatformManager.showNotification(Notifications.ONGOING, text);

		// Sharing is enabled in analytics first, then starts at the stored interval in
		// milliseconds.
		if (getPreferences().getLocationSharingEnabled()){
			mAnalytics.sendLocationSharingEnabled();
			locationSharingStart(getPreferences().getLocationSharingIntervalMs());
		}

		// Audio is routed to Bluetooth only when push-to-talk over Bluetooth is enabled, the
		// manager knows a device, and SCO is not already on.
		if (getPreferences().getUseBluetoothPttEnabled() && mBTManager != null && mBTManager.getBtDevice()  != null && mBTManager.getBtDevice() != null
				&& !mAudioManager.isBluetoothScoOn()) {
			getBluetoothManager().handleBluetoothAudio();
		}

		mAnalytics.sendServerVersion();

		// A controller-started sign-in (onDataConnected) posts no success response; the flag is
		// then cleared for the next attempt.
		if (!mUnsolicitedReconnect) {
			sendMessage(Messages.RESPONSE_SIGNIN, 0, 0, new WSDKResponseModelSignin());
		}
		mUnsolicitedReconnect = false;
	}

	private void onChannelTalkStarted(WaveSessionEvent.WaveSessionEventChannelTalkStarted obj)
	{
		mPushToTalkManager.onChannelTalkStarted(obj);
	}

	/**
	 * Phone line status notifications are shown only in debug mode, with the number and either
	 * Activating or the error code.
	 */
	private void onPhoneLineActivating(WaveSessionEvent.WaveSessionEventPhoneLineActivating obj)
	{
		if (mPlatformManager.getDebugEnabled())
		{
			WtcClientPhoneLine phoneLine = obj.mPhoneLine;
			WtcpErrorCode errorCode = obj.mErrorCode;
			
			String number = phoneLine.getNumber();
			
			String status = "DEBUG: Phone Line " + WtcString.quote(number);
			
			if (errorCode.isOK())
			{
				status += " Activating";
			}
			else {
				status += " Activate Error: " + errorCode;				
			}
			
			mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, status);
		}
	}

	private void onPhoneLineActivated(WaveSessionEvent.WaveSessionEventPhoneLineActivated obj)
	{
		if (mPlatformManager.getDebugEnabled())
		{
			WtcClientPhoneLine phoneLine = obj.mPhoneLine;
			
			String number = phoneLine.getNumber();
			
			String status = "DEBUG: Phone Line " + WtcString.quote(number) + " Activated";
			
			mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, status);
		}
	}

	private void onPhoneLineDeactivated(WaveSessionEvent.WaveSessionEventPhoneLineDeactivated obj)
	{
		if (mPlatformManager.getDebugEnabled())
		{
			WtcClientPhoneLine phoneLine = obj.mPhoneLine;
			
			String number = phoneLine.getNumber();
			
			String status = "DEBUG: Phone Line " + WtcString.quote(number) + " Deactivated";
			
			mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, status);
		}
	}

	private void onPhoneCallMake(WaveSessionEvent.WaveSessionEventPhoneCallMake obj)
	{
		mPushToTalkManager.onPhoneCallMake(obj);
	}

	private void onPhoneCallMakeError(WaveSessionEvent.WaveSessionEventPhoneCallMakeError obj)
	{
		WtcLog.debug(TAG, "Private call make error");
		mPushToTalkManager.onPhoneCallMakeError(obj);
	}

	protected void onPhoneCallConnected(WaveSessionEvent.WaveSessionEventPhoneCallConnected obj)
	{
		// Channels are muted without saving, so onPhoneCallHangup can restore the stored mute
		// states afterwards.
		mChannelManager.muteAllChannelsWithoutSaving();
		mPushToTalkManager.onPhoneCallConnected(obj);
	}

	private void onPhoneCallOffer(WaveSessionEvent.WaveSessionEventPhoneCallOffer obj)
	{
		mPushToTalkManager.onPhoneCallOffer(obj);
	}

	protected void onPhoneCallHangup(WaveSessionEvent.WaveSessionEventPhoneCallHangup obj)
	{
		// Returns early without a channel manager, so mute states are restored only while a
		// session exists.
		if(mChannelManager == null || mPushToTalkManager == null) return;
		mChannelManager.restoreChannelMuteStatesFromPreferences();

		// A null event still restores the mutes but skips the push-to-talk manager.
		if (obj != null) mPushToTalkManager.onPhoneCallHangup(obj);
	}

	/**
	 * Successful results go straight to the push-to-talk manager. Failures matter only while
	 * push-to-talk is pressed; each such path posts PTT_ERROR with the source ordinal in arg1 and
	 * plays the error sound.
	 */
	private void onPhoneCallPushToTalk(WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk obj, boolean start)
	{
		boolean ok = obj.mErrorCode.isOK();

		if (ok)
		{
			mPushToTalkManager.onPhoneCallPushToTalk(obj, start);
		}
		else {
			if (mPushToTalkManager.isPTTPressed())
			{
				PushToTalkManager.PushToTalkInputSource pttInSrc = mPushToTalkManager.getCurrentPushToTalkSource();
	
				// For the external button, a failure just turns push-to-talk off.
				if (pttInSrc == PushToTalkManager.PushToTalkInputSource.ExternalButton)
				{
					mPushToTalkManager.setIsPushToTalkOningOrOn(false);

					sendMessage(Messages.PTT_ERROR,mPushToTalkManager.getCurrentPushToTalkSource().ordinal(),0,null);
				}
				else {										
					// Other sources still forward the result: a too-long transmission is forwarded
					// as a start and reported with arg2 62, and any other failure is forwarded and
					// push-to-talk is turned off.
					if (obj.mErrorCode.isPttTooLong())
					{
						mPushToTalkManager.onPhoneCallPushToTalk(obj, true);

						sendMessage(Messages.PTT_ERROR,mPushToTalkManager.getCurrentPushToTalkSource().ordinal(),62,null);
					}
					else {
						mPushToTalkManager.onPhoneCallPushToTalk(obj, start);

						mPushToTalkManager.setIsPushToTalkOningOrOn(false);

						sendMessage(Messages.PTT_ERROR,mPushToTalkManager.getCurrentPushToTalkSource().ordinal(),0,null);
					}
				}

				mPlatformManager.soundPlayPttErrorAndVibrate(); 	
			}
		}
	}

	private void onAddressBook(WaveSessionEvent.WaveSessionEventAddressBook obj)
	{
		int version = obj.mVersion.value;
		WtcpErrorCode errorCode = obj.mErrorCode;
		// The map is replaced on every event, so an error or a version other than 1 leaves an
		// empty address book.
		mMapCallerIdToAddressBookInfo = new ConcurrentHashMap<String, WtcpAddressBookInfo>();
		if (errorCode.isOK() && (version == 1))
		{
			Enumeration<WtcpAddressBookInfo> eWtcpAddressBookInfos = obj.mAddressBookInfoList.elements();
			
			while (eWtcpAddressBookInfos.hasMoreElements())
			{
				WtcpAddressBookInfo wtcpAddressBookInfo = eWtcpAddressBookInfos.nextElement();
				
				// Keyed by phone number; a repeated number keeps the entry read last.
				mMapCallerIdToAddressBookInfo.put(wtcpAddressBookInfo.itemPhoneNumber, wtcpAddressBookInfo);
			}
		}
	}

	private void onPing(WaveSessionEvent obj)
	{
		String text = null;
		
		if (obj instanceof WaveSessionEvent.WaveSessionEventPingRequestRxTimeout)
		{
			WaveSessionEvent.WaveSessionEventPingRequestRxTimeout pingRx = (WaveSessionEvent.WaveSessionEventPingRequestRxTimeout) obj;
			
			int elapsedSeconds = (int) Math.floor(pingRx.mElapsedMs / 1000.0);
			
			text = "No Ping Request Received In Over " + elapsedSeconds + " seconds";		
			text += "; Making Ping Request";	
			
			String durationText = getConnectedDurationSpeech();
			if (!WtcString.isNullOrEmpty(durationText)) text += "; " + durationText;
		}
		else if (obj instanceof WaveSessionEvent.WaveSessionEventPing)
		{
			WaveSessionEvent.WaveSessionEventPing objPing = (WaveSessionEvent.WaveSessionEventPing) obj;
			
			int opType = objPing.mOpType;
			int pingId = objPing.mPingId;

			text = "Received Ping " + WtcpConstants.WtcpOpType.getName(opType) + " " + pingId;			
			text += "; Responding";		
			
			String durationText = getConnectedDurationSpeech();
			if (!WtcString.isNullOrEmpty(durationText)) text += "; " + durationText;
		}
	}

	private void onResponseSignIn(WSDKResponseModelSignin response){

		// Any non-success code sets DISCONNECTED and success sets CONNECTED.
		if(response.getCode() != WSDKResponseModel.Code.Success) {
			setSessionControllerState(DISCONNECTED);
		} else if (response.getCode() == WSDKResponseModel.Code.Success) {
			setSessionControllerState(CONNECTED);
		}
	}

    /**
     * Polls readiness every 500 ms from PROFILE_SELECTED until ready; reset removes it.
     */
    private Runnable channelsReadyRunnable = new Runnable()
    {
    	@Override
		public void run()
    	{
    		// Removing its own pending posts first keeps repeated runs from stacking extra
    		// callbacks.
    		mHandler.removeCallbacks(channelsReadyRunnable);
    		    			
    		checkIfChannelsAndEndpointsReady();
    		
			if (!getChannelsAndEndpointsReady())
			{
	    		mHandler.postDelayed(channelsReadyRunnable, 500);
			}
    	}
    };
    

    public void locationSharingStop()
    {
		// Publishes the empty location marker before detaching the listener and stopping updates.
		shareLocation(null);

		mLocationManager.removeListener(this);
        mLocationManager.stop();
    }

    public void locationSharingStart(int interval)
    {
    	// The listener is added before updates start, so the first fix reaches onLocationChanged.
    	mLocationManager.addListener(this);
        mLocationManager.start(interval);
    }

    /**
     * Sets signoutRequested first, so data callbacks that arrive later are ignored. It then does a
     * hard reset, sets DISCONNECTED and stops the timer. After disabling and tearing down
     * Bluetooth push-to-talk it posts CLIENT_DISCONNECTED and RESPONSE_SIGNOUT, then sends the
     * analytics durations.
     */
    public void requestSignout()
    {
    	WtcLog.info(TAG, "requestSignout()");

    	signoutRequested = true;

		mDataConnectionManager.stop(true);
		// A hard reset clears the ever-ready flag and the ONGOING notification, so the next
		// sign-in is handled as a first one.
		reset(false, null, "Hard Stop");
		setSessionControllerState(DISCONNECTED);

    	mUnsolicitedReconnect = false;
    	mReconnectTimer.stop();
		mPreferences.setUseBluetoothPttEnabled(false);
		stopAllWaveBluetoothRelatedFunction();
	    // With the state DISCONNECTED and no payload, onClientDisconnected only stops location
	    // sharing for this message.
	    sendEmptyMessage(Messages.CLIENT_DISCONNECTED);
	    sendEmptyMessage(Messages.RESPONSE_SIGNOUT);

		mAnalytics.sendSessionDuration();
		mAnalytics.sendLocationSharingDuration();
		// The interval is sent in seconds, for example 30000 ms becomes 30.
		mAnalytics.sendLocationSharingIntervalDuration(mPreferences.getLocationSharingIntervalMs() / 1000);
    }


    public boolean isConnecting()
    {
    	return mCurrentState == CONNECTING;
    }
    
    public boolean isConnected()
    {
    	return mCurrentState == CONNECTED;
    }
    
    public boolean isDisconnected() { return mCurrentState == DISCONNECTED; }

	public boolean isAudioStreaming() { return mPlatformManager.isAudioStreaming(); }

	/**
	 * Null until the first ADDRESS_BOOK_RECEIVED; getAddressBookInfoList returns null until then.
	 */
	private Map<String, WtcpAddressBookInfo> mMapCallerIdToAddressBookInfo;

	@Override
	public void onLocationChanged(Location location)
	{
		WtcLog.info(TAG, "(WaveLoc) onLocationChanged(location=" + location + ")");

		// With sharing on, the fix goes to the server; otherwise only the local person with
		// identifier "1" is updated.
		if (mPreferences.getLocationSharingEnabled()) {
			// Share location with the server
			shareLocation(location);
		} else {
			// Update the local self person only

			try {
				// Copies that person's fields into a new model with the new location and writes it
				// both as a person and as the system person; any failure, such as the person being
				// missing, is logged and dropped.
				WSDKSystemPersonModel currentPerson = mDataController.getSystemPersonByIdentifier("1");

				String currentPersonId = currentPerson.getSystemPersonId();

				Log.wtf("moving", currentPerson.isSpeaking() +"");

				String identifier = currentPerson.getIdentifier();
				String displayName = currentPerson.getDisplayName();
				Long status = currentPerson.getStatus();
				boolean isSpeaking = currentPerson.isSpeaking();
				String username = currentPerson.getUsername();
				WtcClientEndpointLocation endpointLocation = new WtcClientEndpointLocation(location.getProvider(), location);

				String disposition = currentPerson.getDisposition();

				WSDKPersonModel clientPerson = new WSDKPersonModel(currentPersonId, displayName, identifier, null, status, username, disposition, endpointLocation, isSpeaking);

				mDataController.updatePerson(clientPerson);
				mDataController.updateSystemPerson(clientPerson);

			} catch (Exception e) {

				WtcLog.info(TAG, "(WaveLoc) onLocationChanged(): EXCEPTION: " + e.getMessage());

				e.printStackTrace();
			}
		}
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * Returns null before any address book arrives; otherwise an enumeration over the values of
	 * the current map.
	 */
	public Enumeration<WtcpAddressBookInfo> getAddressBookInfoList()
	{
		return (mMapCallerIdToAddressBookInfo == null) ? null : Collections.enumeration(mMapCallerIdToAddressBookInfo.values());
	}

	/**
	 * A null location sends the empty-location value, which locationSharingStop relies on. An
	 * IllegalStateException saying a secure connection is required is logged and ignored; any
	 * other is logged and rethrown.
	 */
	public void shareLocation(Location location) {
		WtcLog.info(TAG, "(WaveLoc) +shareLocation()");

		String propertyName = ENDPOINT_PROPERTY_KEY_LOCATION;

		String propertyValue;

		if (location != null) {
			// The package name is used as the location's tag.
			String tag = mPlatformManager.getPackageName();

			WtcClientEndpointLocation endpointLocation = new WtcClientEndpointLocation(tag, location);
			propertyValue = endpointLocation.toString();
		} else {
			WtcClientEndpointLocation emptyLocation = WtcClientEndpointLocation.emptyLocation();
			propertyValue = emptyLocation.toString();
		}

		WtcpKeyValueList keyValueList = new WtcpKeyValueList();
		keyValueList.put(propertyName, propertyValue);

		WtcClient client = getClient();

		// Without a client the location is dropped with a warning.
		if (client != null) {
			try {
				client.endpointPropertiesSet(keyValueList, "1");

				WtcLog.info(TAG, "(WaveLoc) shareLocation: client.endpointPropertiesSet(" + keyValueList + ")");

			} catch (IllegalStateException exc) {
				if (exc.getMessage().equalsIgnoreCase("message requires secure connection")) {
					WtcLog.warn(TAG, "shareLocation: client.endpointPropertiesSet(properties) when disconnected; ignoring");
				} else {
					WtcLog.error(TAG, "shareLocation: EXCEPTION client.endpointPropertiesSet(properties)", exc);

					throw exc;
				}
			}
		} else {
			WtcLog.warn(TAG, "(WaveLoc) shareLocation: client == null; ignoring");

		}
	}

	public void setBtDeviceList(ListPreference deviceList) {
		WtcLog.info(BLUETOOTH_TAG, "setBTDeviceList: deviceList=" + deviceList);

		mBTDevicePreference = deviceList;
	}

	public boolean isBluetoothPossible() {
		WtcLog.info(BLUETOOTH_TAG, "isBluetoothPossible=" + bluetoothPossible);
		return bluetoothPossible;
	}

	/**
	 * Clears the list preference on screen and the stored device, address and enable flag; does
	 * nothing until setBtDeviceList has provided a preference.
	 */
	public void handleBtPreference()
	{
		WtcLog.info(BLUETOOTH_TAG, "handleBTPreference()");

		if(mBTDevicePreference != null) {
			WtcLog.info(BLUETOOTH_TAG, "handleBTPreference(): " + "setSummary(\"\") setValue(null)");
			mBTDevicePreference.setSummary("");
			mBTDevicePreference.setValue(null);

			mPreferences.setBluetoothPttDevice(null);
			mPreferences.setBluetoothPttDeviceAddress(null);
			mPreferences.setUseBluetoothPttEnabled(false);
		}
	}

	public void onBluetoothConnectedSuccess(String device) {
		Toast.makeText(mContext, device + " connected.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Drops mBTManager after stopping it, so a later Bluetooth start needs setBtManager to be
	 * called again.
	 */
	public void stopAllWaveBluetoothRelatedFunction() {
		WtcLog.info(BLUETOOTH_TAG, "stopAllWaveBluetoothRelatedFunction()");

		if(mBTManager != null) {
			WtcLog.info(BLUETOOTH_TAG, "stopAllWaveBluetoothRelatedFunction(): " + "mBTManager != null, so mBTManager.stopAllWaveBluetoothRelatedFunction()");
			mBTManager.stopAllWaveBluetoothRelatedFunction();
			mBTManager = null;
		}
	}


	public BluetoothAdapter getAdapter() {
		WtcLog.info(BLUETOOTH_TAG, "getAdapter()");
		return mAdapter;
	}

	public void setAdapter(BluetoothAdapter adapter) {
		WtcLog.info(BLUETOOTH_TAG, "setAdapter(): mAdapter=" + adapter);
		mAdapter = adapter;
	}

	public void setDevices(ArrayList<String> devices) {
		WtcLog.info(BLUETOOTH_TAG, "setDevices(devices=" + devices + ")");
		mExternalDevices = devices;
	}
	public void setDeviceSupported(boolean supported) {
		this.mDeviceSupported = supported;
	}

	public ArrayList<String> getDevices() {
		return mExternalDevices;
	}

	/**
	 * Plain assignment with logging; no transition is rejected and no listener is told, so
	 * handlers learn of changes only from the messages posted alongside.
	 */
	public void setSessionControllerState(@SessionControllerState int state){
		mCurrentState = state;

		WtcLog.info(TAG, "SessionControllerState=" + getSessionControllerStateText(mCurrentState));
	}

	/**
	 * Values outside the three states show as "INVALID STATE".
	 */
	public String getSessionControllerStateText(@SessionControllerState int state){
		return state == DISCONNECTED ? "DISCONNECTED" :  state == CONNECTING ? "CONNECTING" : state == CONNECTED ? "CONNECTED" : "INVALID STATE";
	}

	/**
	 * Without a Bluetooth headset it stops SCO and turns on the speakerphone; the audio mode is
	 * set back to normal in every case.
	 */
	public void verifyAudioIntegrity() {
		if(mAudioManager != null) {
			if(!mBluetoothHeadsetConnected) {
				mAudioManager.stopBluetoothSco();
				mAudioManager.setSpeakerphoneOn(true);
			}
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	/**
	 * Message codes for mHandler and the attached handlers, grouped by number range. getName
	 * covers only some of them and returns "?" for the rest.
	 */
	public static abstract class Messages
	{
		/**
		 * obj is a WaveSessionEvent or null; within this class, null comes only from
		 * requestSignout's empty message.
		 */
		public static final int CLIENT_DISCONNECTED = 101;
		public static final int SESSION_OPEN = 102;
		public static final int PROFILE_LIST_RECEIVED = 103;
		public static final int PROFILE_SELECTED = 104;
		public static final int CONFIG_CHANGE = 105;
		public static final int CHANNEL_PROPERTIES = 106;
		public static final int CHANNEL_ACTIVATED = 107;
		public static final int CHANNEL_DEACTIVATED = 108;
		public static final int CHANNELS_AND_ENDPOINTS_READY = 109;
		public static final int CHANNEL_MUTE_ON = 110;
		public static final int CHANNEL_MUTE_OFF = 111;
		public static final int CHANNEL_TALK_STARTED = 112;
		public static final int CHANNEL_TALK_STOPPED = 113;
		public static final int CHANNEL_ACTIVITY = 114;
		public static final int ENDPOINT_PROPERTIES_UPDATED = 115;
		public static final int PHONE_LINE_ACTIVATING = 116;
		public static final int PHONE_LINE_ACTIVATED = 117;
		public static final int PHONE_LINE_DEACTIVATED = 118;
		public static final int PRIVATE_CALL_MAKE = 119;
		public static final int PRIVATE_CALL_MAKE_ERROR = 120;
		public static final int PRIVATE_CALL_CONNECTED = 121;
		public static final int PRIVATE_CALL_OFFER = 122;
		public static final int PRIVATE_CALL_HANGUP = 123;
		public static final int PRIVATE_CALL_PUSH_TO_TALK = 124;
		public static final int ADDRESS_BOOK_RECEIVED = 125;
		public static final int PING = 126;
		public static final int ENDPOINTS_LOOKED_UP = 127;
		public static final int TEXT_MESSAGE_RECEIVED = 128;
		public static final int TEXT_MESSAGE_RECEIVED_FOR_CHANNEL = 130;
		public static final int CONNECT_SUCCESS = 131;
		public static final int CONNECT_FAIL = 132;
		public static final int READ_SUCCESS = 133;
		public static final int READ_FAIL = 134;
		public static final int DISABLE_ANALYTICS = 135;
		public static final int ENABLE_ANALYTICS = 136;
		public static final int PUSH_TO_TALK_STATE_CHANGE = 200;
		public static final int DEVICE_CONNECTION_STATE_CHANGE = 300;
		public static final int HEADSET_STATE_CHANGED = 400;
		public static final int SPEAKER_OPENING = 500;
		public static final int SPEAKER_CLOSED = 501;
		public static final int CHANNEL_CHANGED = 600;
		public static final int LOCATION_SELECTED = 601;
		public static final int MARKER_UPDATED = 602;
		public static final int REFRESH_MAP_DISPLAY = 603;
		public static final int TRAFFIC_OVERLAY_UPDATED = 604;
		public static final int MAP_TYPE_UPDATED = 605;
		public static final int MAP_MARKERS_UPDATED = 621;
		public static final int DOZE_ENABLED = 710;

		public static final int EVENT_DATA_CHANGED = 906;
		public static final int GROUP_DATA_CHANGED = 907;
		public static final int PEOPLE_DATA_CHANGED = 908;
		public static final int LOCATION_DATA_CHANGED = 909;


		public static final int RESPONSE_SIGNOUT = 910;
		/**
		 * obj is a WSDKResponseModelSignin; on the failure paths in this class, arg1 carries a
		 * numeric failure code.
		 */
		public static final int RESPONSE_SIGNIN = 911;
		/**
		 * obj is null and arg1 carries the same kind of numeric code; handleMessage clears
		 * mChannelsAndEndpointsMessageSent on it.
		 */
		public static final int RESPONSE_DISCONNECT = 912;

		public static final int DATA_CONTROLLER_CONTACTS_UPDATED = 914;
		public static final int DATA_CONTROLLER_LOCATION_CHANGED = 915;
		public static final int PERSON_GONE = 916;
		public static final int PROXY_LOCATING = 917;
		public static final int PROXY_LOCATED = 918;
		public static final int PROXY_CONNECTING = 919;
		public static final int PROXY_CONNECTED = 920;
		public static final int LOCATION_SHUTOFF = 921;

		// PTT Sounds
		public static final int MSG_SOUND_PTT_TRYING_PLAY = 610;
		public static final int MSG_SOUND_PTT_SUCCESS_COMPLETED = 611;
		public static final int MSG_MICROPHONE_OPENED = 612;
		public static final int MSG_MICROPHONE_CLOSED = 613;
		public static final int MSG_PTT_OFF_DELAY_ELAPSED = 614;
		public static final int MSG_SOUND_HANGUP_COMPLETED = 615;
		public static final int MSG_HANG_UP_PRIVATE_CALL = 616;
		public static final int SOUND_PLAY_ERROR_AND_VIBRATE = 617;

		// User Experience Messages
		public static final int PRIVATE_CALL_MAKE_SENT = 618;
		public static final int SOUND_COMPLETED= 619;

		/**
		 * Posted by onPhoneCallPushToTalk with the input source ordinal in arg1.
		 */
		public static final int PTT_ERROR = 444;
		public static final int PTT_SUCCESS = 445;
		public static final int PTT_RELEASE = 446;
		public static final int PTT_UPDATE_TIMER = 447;
		public static final int PRIVATE_CALL_PROCEEDING= 448;

		// Bluetooth
		public static final int BLUETOOTH_DEVICE_LEARNED = 801;
		public static final int BLUETOOTH_DEVICE_NOT_LEARNED = 802;
		public static final int BLUETOOTH_CONNECTION_SUCCESS = 803;
		public static final int BLUETOOTH_CONNECTION_FAIL = 804;
		public static final int BLUETOOTH_SET_UP_SUCCESS = 805;
		public static final int BLUETOOTH_SET_UP_FAIL = 806;
		public static final int BLUETOOTH_SCAN_DEVICE_SELECTED = 807;
		public static final int BLUETOOTH_REMOVE_SUMMARY = 808;
		public static final int BLUETOOTH_SHOW_CONNECTED_DIALOG = 809;
		public static final int BLUETOOTH_SHOW_FAILED_DIALOG = 810;
		public static final int BLUETOOTH_SHOW_ATTEMPT_CONNECTING_DIALOG = 811;
		public static final int BLUETOOTH_SET_SUMMARY = 812;
		public static final int LEARN_BLUETOOTH_DEVICE = 813;


		public static String getName(int value)
		{
			String name;
			switch (value)
			{
				case CLIENT_DISCONNECTED:    name = "CLIENT_DISCONNECTED"; break;
				case SESSION_OPEN:           name = "SESSION_OPEN"; break;
				case PROFILE_LIST_RECEIVED:  name = "PROFILE_LIST_RECEIVED"; break;
				case PROFILE_SELECTED:       name = "PROFILE_SELECTED"; break;
				case CONFIG_CHANGE:          name = "CONFIG_CHANGE"; break;
	
				case CHANNEL_PROPERTIES:     name = "CHANNEL_PROPERTY"; break;
				case CHANNEL_ACTIVATED:      name = "CHANNEL_ACTIVATED"; break;
				case CHANNEL_DEACTIVATED:    name = "CHANNEL_DEACTIVATED"; break;
				case CHANNELS_AND_ENDPOINTS_READY: name = "CHANNELS_AND_ENDPOINTS_READY"; break;
				case CHANNEL_MUTE_ON:		 name = "CHANNEL_MUTE_ON"; break;
				case CHANNEL_MUTE_OFF:		 name = "CHANNEL_MUTE_OFF"; break;
	
				case CHANNEL_TALK_STARTED:   name = "CHANNEL_TALK_STARTED"; break;
				case CHANNEL_TALK_STOPPED:   name = "CHANNEL_TALK_STOPPED"; break;
				case CHANNEL_ACTIVITY:       name = "CHANNEL_ACTIVITY"; break;
				case ENDPOINT_PROPERTIES_UPDATED: name = "ENDPOINT_PROPERTIES_UPDATED"; break;
	
				case PHONE_LINE_ACTIVATING:  name = "PHONE_LINE_ACTIVATING"; break;
				case PHONE_LINE_ACTIVATED:   name = "PHONE_LINE_ACTIVATED"; break;
				case PHONE_LINE_DEACTIVATED: name = "PHONE_LINE_DEACTIVATED"; break;
	
				case PRIVATE_CALL_MAKE:          name = "PRIVATE_CALL_MAKE"; break;
				case PRIVATE_CALL_MAKE_ERROR:    name = "PRIVATE_CALL_MAKE_ERROR"; break;
				case PRIVATE_CALL_CONNECTED:     name = "PRIVATE_CALL_CONNECTED"; break;
				case PRIVATE_CALL_OFFER:         name = "PRIVATE_CALL_OFFER"; break;
				case PRIVATE_CALL_HANGUP:        name = "PRIVATE_CALL_HANGUP"; break;
				case PRIVATE_CALL_PUSH_TO_TALK:  name = "PRIVATE_CALL_PUSH_TO_TALK"; break;
	
				case ADDRESS_BOOK_RECEIVED:  name = "ADDRESS_BOOK_RECEIVED"; break;
				case PING:                   name = "PING"; break;
				case ENDPOINTS_LOOKED_UP:    name = "ENDPOINTS_LOOKED_UP"; break;
				case TEXT_MESSAGE_RECEIVED:  name = "TEXT_MESSAGE_RECEIVED"; break;

				case DISABLE_ANALYTICS:      name = "DISABLE_ANALYTICS"; break;
				case ENABLE_ANALYTICS:       name = "ENABLE_ANALYTICS"; break;
	
				case PUSH_TO_TALK_STATE_CHANGE: name = "PUSH_TO_TALK_STATE_CHANGE"; break;
				case DEVICE_CONNECTION_STATE_CHANGE: name = "DEVICE_CONNECTION_STATE_CHANGE"; break;
				case HEADSET_STATE_CHANGED:  name = "HEADSET_STATE_CHANGED"; break;
				case SPEAKER_OPENING:        name = "SPEAKER_OPENING"; break;
				case SPEAKER_CLOSED:         name = "SPEAKER_CLOSED"; break;
				case CHANNEL_CHANGED:        name = "CHANNEL_CHANGED"; break;
	
				case LOCATION_SELECTED:      name = "LOCATION_SELECTED"; break;
				case MARKER_UPDATED:         name = "MARKER_UPDATED"; break;
				case TRAFFIC_OVERLAY_UPDATED: name = "TRAFFIC_OVERLAY_UPDATED"; break;
				case REFRESH_MAP_DISPLAY: name = "REFRESH_MAP_DISPLAY"; break;
				case MAP_TYPE_UPDATED:		 name = "MAP_TYPE_UPDATED"; break;
				case MAP_MARKERS_UPDATED: 	 name = "MAP_MARKERS_UPDATED"; break;

				case DOZE_ENABLED:
					name = "DOZE_ENABLED"; break;

				case MSG_SOUND_PTT_TRYING_PLAY:
					name = "MSG_SOUND_PTT_TRYING_PLAY"; break;
				case MSG_SOUND_PTT_SUCCESS_COMPLETED:
					name = "MSG_SOUND_PTT_SUCCESS_COMPLETED"; break;
				case MSG_MICROPHONE_OPENED:
					name = "MSG_MICROPHONE_OPENED"; break;
				case MSG_MICROPHONE_CLOSED:
					name = "MSG_MICROPHONE_CLOSED"; break;
				case MSG_PTT_OFF_DELAY_ELAPSED:
					name = "MSG_PTT_OFF_DELAY_ELAPSED"; break;
				case MSG_SOUND_HANGUP_COMPLETED:
					name = "MSG_SOUND_HANGUP_COMPLETED"; break;
				case MSG_HANG_UP_PRIVATE_CALL:
					name = "MSG_HANG_UP_PRIVATE_CALL"; break;
				case SOUND_PLAY_ERROR_AND_VIBRATE:
					name = "SOUND_PLAY_ERROR_AND_VIBRATE"; break;
				case PRIVATE_CALL_MAKE_SENT:
					name = "PRIVATE_CALL_MAKE_SENT"; break;
				case SOUND_COMPLETED:
					name =  "SOUND_COMPLETED"; break;

				case PROXY_LOCATING:
					name = "PROXY_LOCATING"; break;
				case PROXY_LOCATED:
					name = "PROXY_LOCATED"; break;
				case PROXY_CONNECTING:
					name = "PROXY_CONNECTING"; break;
				case PROXY_CONNECTED:
					name = "PROXY_CONNECTED"; break;
				case LOCATION_SHUTOFF:
					name = "LOCATION_SHUTOFF"; break;
				default:
					name = "?";
					break;
			}	
			
			return name;
		}
		
		public static String toString(int value)
		{
			return toString(value, 'd');
		}
	

		/**
		 * Format 'd' gives the decimal form and any other character gives a hex form prefixed with
		 * 0x; both wrap the name from getName in quotes.
		 */
		public static String toString(int value, char format)
		{	
			String str;
			
			switch (format)
			{
				case 'd':
				{
					String name = getName(value);
					str = "\"" + name + "\"(" + WtcString.formatNumber(value, 1) + ")";
				}
					break;
	
				default:
				{						
					String name = getName(value);						
					str = "\"" + name + "\"(0x" + WtcString.toHexString(value, 1) + ")";		
				}
			}
	
			return str;		
		}
	}

	/**
	 * Runs on mHandler's looper. Known codes first get the controller's own reaction, then the
	 * same Message goes to every attached handler, so handlers see state that is already updated;
	 * unknown codes go straight to the handlers.
	 */
	private void handleMessage(Message m)
    {
		switch (m.what)
		{
			case Messages.SESSION_OPEN:
			{
				// Session open ends the sign-in attempt: the client lock is released and reconnect
				// attempts stop.
				clientLocked = false;
				mReconnectTimer.stop();

				onSessionConnectReceived((WaveSessionEvent.WaveSessionEventSessionOpen) m.obj);
			}

			break;

			case Messages.CLIENT_DISCONNECTED:
			{
				WtcLog.info(TAG, "Handle message: CLIENT_DISCONNECTED: !isDisconnected=" + !isDisconnected());

				// A disconnect during a live session drops to CONNECTING before
				// onClientDisconnected, which only acts in that state; after a sign-out the state
				// stays DISCONNECTED.
				if (!isDisconnected())
				{
					setSessionControllerState(CONNECTING);
				}

				mChannelsAndEndpointsMessageSent = false;

				m = onClientDisconnected(m);
			}

			break;

			case Messages.PROFILE_LIST_RECEIVED:
			{
				onProfileListReceived((WaveSessionEvent.WaveSessionEventProfileListReceived) m.obj);
			}

			break;
			

			case Messages.PROFILE_SELECTED:
			{
				onProfileSelected((WaveSessionEvent.WaveSessionEventProfileSelected) m.obj);

				// Starts readiness polling straight after the managers exist.
				mHandler.post(channelsReadyRunnable);
			}

			break;
			

			case Messages.CHANNEL_ACTIVATED:
			{
				onChannelActivated((WaveSessionEvent.WaveSessionEventChannelActivated) m.obj);
			}
			break;

			case Messages.CHANNEL_DEACTIVATED:
			{
				// arg1 1 marks a channel removed rather than just deactivated.
				onChannelDeactivated((WaveSessionEvent.WaveSessionEventChannelDeactivated)m.obj, (m.arg1 == 1) ? true : false );
			}

			break;

			case Messages.CONFIG_CHANGE:
			{
				onConfigChange((WaveSessionEvent.WaveSessionEventConfigChange)m.obj);
			}

			break;

			case Messages.CHANNEL_TALK_STARTED:
			{
				// Channel audio takes transient music focus, and CHANNEL_TALK_STOPPED releases it.
				mChannelAudioOngoing = true;

				preemptMusicStream();

				onChannelTalkStarted((WaveSessionEvent.WaveSessionEventChannelTalkStarted) m.obj);
			}
			break;

			case Messages.CHANNEL_TALK_STOPPED:
			{
				mChannelAudioOngoing = false;

				restoreMusicStream();
			}

			break;

			case Messages.CHANNEL_ACTIVITY:
			{
				onChannelActivity((WaveSessionEvent.WaveSessionEventChannelActivity) m.obj);
			}

			break;

		case Messages.PRIVATE_CALL_PUSH_TO_TALK:
		{
			// Any non-zero arg1 means start; zero means stop.
			boolean start = m.arg1 == 0 ? false : true;

			onPhoneCallPushToTalk((WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk)m.obj, start);
		}

		break;


			case Messages.PHONE_LINE_ACTIVATING:
			{
				onPhoneLineActivating((WaveSessionEvent.WaveSessionEventPhoneLineActivating)m.obj);
			}

			break;

			case Messages.PHONE_LINE_ACTIVATED:
			{
				onPhoneLineActivated((WaveSessionEvent.WaveSessionEventPhoneLineActivated)m.obj);
			}

			break;

			case Messages.PHONE_LINE_DEACTIVATED:
			{
				onPhoneLineDeactivated((WaveSessionEvent.WaveSessionEventPhoneLineDeactivated) m.obj);
			}

			break;

			case Messages.PRIVATE_CALL_MAKE:              { mPushToTalkManager.setSelfStartedCall(true); onPhoneCallMake((WaveSessionEvent.WaveSessionEventPhoneCallMake)m.obj); } break;

			case Messages.PRIVATE_CALL_CONNECTED:         {
				// Only an unset value is changed, so a call begun with PRIVATE_CALL_MAKE stays
				// marked true and any other connected call becomes false.
				if(mPushToTalkManager.getSelfStartedCall() == null){
					mPushToTalkManager.setSelfStartedCall(false);
				}
				preemptMusicStream();


				// The inactivity timeout starts only when nobody is talking and no audio is
				// streaming.
				if (!isAudioStreaming() && !mPushToTalkManager.isInTalkingState()) {
					mPushToTalkManager.getPrivateCallInactivityTimeout().startInactivityTimeout();
				}
				
				onPhoneCallConnected((WaveSessionEvent.WaveSessionEventPhoneCallConnected)m.obj);
			} 
			
			break;

			case Messages.PRIVATE_CALL_OFFER:             { onPhoneCallOffer((WaveSessionEvent.WaveSessionEventPhoneCallOffer)m.obj); } break;
			// Hang-up cancels the inactivity timeout, restores channel mutes and gives back the
			// music focus.
			case Messages.PRIVATE_CALL_HANGUP:            { mPushToTalkManager.getPrivateCallInactivityTimeout().cancelInactivityTimeout(); onPhoneCallHangup((WaveSessionEvent.WaveSessionEventPhoneCallHangup)m.obj); restoreMusicStream(); } break;
			case Messages.PRIVATE_CALL_MAKE_ERROR:        { onPhoneCallMakeError((WaveSessionEvent.WaveSessionEventPhoneCallMakeError)m.obj); } break;
			case Messages.ADDRESS_BOOK_RECEIVED:          { onAddressBook((WaveSessionEvent.WaveSessionEventAddressBook)m.obj); } break;
			case Messages.PING:                           { onPing((WaveSessionEvent)m.obj); } break;

			case Messages.DISABLE_ANALYTICS:
			{
				WtcLog.info(TAG, "Analytics Disabled");
				mAnalytics.toggleAnalytics(false);
				
				break;
			}

			case Messages.ENABLE_ANALYTICS:
			{
				WtcLog.info(TAG, "Analytics Enabled");
				mAnalytics.toggleAnalytics(true);
				
				break;
			}

			case Messages.DEVICE_CONNECTION_STATE_CHANGE:
			{
				WtcLog.info(TAG, "Handle message: DEVICE_CONNETION_STATE_CHANGE: !isDisconnected=" + !isDisconnected());

				if (!isDisconnected())
				{
					setSessionControllerState(CONNECTING);
				}

				mChannelsAndEndpointsMessageSent = false;

				// A phone call in progress pauses the session with the reason "Cell Call".
				if ((mDataConnectionManager != null) && (mDataConnectionManager.getConnectionState() == WaveDataConnectionManager.ConnectionState.PhoneOffHook))
				{
					String reason = "Cell Call";

					pause(mDataConnectionManager.getDataConnectionInfo(), reason);
				}

				break;
			}

			case Messages.SPEAKER_OPENING:
			{
				// Outside a private call, speaker audio clears the channel-audio flag. Focus is
				// requested either way, and during a private call with audio or talking the
				// inactivity timeout is cancelled.
				if(!mPushToTalkManager.getIsInPrivateCall()) mChannelAudioOngoing = false;

				preemptMusicStream();

				if( (mPushToTalkManager.getIsInPrivateCall()) && (isAudioStreaming() || mPushToTalkManager.isInTalkingState()) ){
					WtcLog.debug(TAG, "HandleMessage(SPEAKER_OPENING): cancelInactivityTimeout");
					mPushToTalkManager.getPrivateCallInactivityTimeout().cancelInactivityTimeout();
				}
			}
			break;

			case Messages.SPEAKER_CLOSED:
			{
				// During a private call with no talking and no streaming, the inactivity timeout
				// starts.
				if( (mPushToTalkManager.getIsInPrivateCall()) && (!mPushToTalkManager.isInTalkingState()) && !isAudioStreaming() ) {
					WtcLog.debug(TAG, "HandleMessage(SPEAKER_CLOSED): startInactivityTimeout");
					mPushToTalkManager.getPrivateCallInactivityTimeout().startInactivityTimeout();

				}

				// Focus is released only when there is neither channel audio nor a private call.
				if(!mChannelAudioOngoing && !mPushToTalkManager.getIsInPrivateCall()) {
					restoreMusicStream();
				}
			}
			break;

			case Messages.RESPONSE_SIGNIN:
			{
				// A sign-in response while CONNECTED ends any reconnect attempts before the state
				// is updated from the response.
				if(isConnected()) {
					mReconnectTimer.stop();
				}
				onResponseSignIn((WSDKResponseModelSignin)m.obj);
			}
			break;
			case Messages.RESPONSE_DISCONNECT:
			{
				mChannelsAndEndpointsMessageSent = false;
				break;
			}

			default:
				break;
		}

		// Holding the lock makes attach and detach from other threads wait. Calls from a handler
		// on this thread re-enter the lock and are deferred through mTraversingHandlers.
		synchronized (mHandlers) {
			
			mTraversingHandlers = true;
			
			for (WtcWeakReferenceHandler<?> handler : mHandlers)
			{
				try
				{
					handler.handleMessage(m);
				}
				catch (Exception ex)
				{
					// Must catch this here, or the remaining handlers in mHandlers would not be notified.
					WtcLog.error(TAG,
							"HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ "HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER, HANDLEMESSAGE: EXCEPTION IN HANDLER,\n"
							+ handler, ex);
				}
			}
			
			// Cleared before the deferred changes are applied, so later attach and detach calls
			// change mHandlers directly again.
			mTraversingHandlers = false;

			// Apply attach() / detach() calls made while traversing mHandlers
			if (mHandlersDeferredAttach.size() > 0)
			{
				// Deferred additions come first and deferred removals after them, so the removals
				// win for a handler in both sets.
				for (WtcWeakReferenceHandler<?> handler : mHandlersDeferredAttach)
				{
					mHandlers.add(handler);
				}
				
				mHandlersDeferredAttach.clear();
			}
			
			if (mHandlersDeferredDetach.size() > 0)
			{
				for (WtcWeakReferenceHandler<?> handler : mHandlersDeferredDetach)
				{
					mHandlers.remove(handler);
				}
				
				mHandlersDeferredDetach.clear();
			}
		}
    }
}
