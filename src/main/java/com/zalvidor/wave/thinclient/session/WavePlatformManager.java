package com.zalvidor.wave.thinclient.session;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WaveNotification;
import com.zalvidor.wave.thinclient.WaveService;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WaveSoundPool;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceFactory;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceFactoryPlatform;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

/**
 * This class is the manager for all the platform enabled devices.
 */
public class WavePlatformManager {

    // Tag for debugging
    @SuppressWarnings("unused")
    private static final String TAG = WtcLog.TAG(WavePlatformManager.class);

    // android.os.Build.MODEL constants
    public static final String BUILD_MODEL_TC55 = "TC55";           // Motorola TC55 device

    // Different vibration patterns
    private static long[] VIBRATE_PTT_TOUCH = new long[] { 0, 10 };
    private static long[] VIBRATE_PTT_TRYING = new long[] { 0, 75 };
    private static long[] VIBRATE_PTT_SUCCESS = new long[] { 0, 250 };
    private static long[] VIBRATE_PTT_ERROR = new long[] { 0, 250, 100, 250, 400 };

    // Application context
    private final Context mContext;

    // App preferences
    private final WSDKPreferences mPreferences;

    // NotificationManager
    private final NotificationManager mNotificationManager;

    // Wave data connection manager
    private final WaveDataConnectionManager mDataConnectionManager;

    // Vibrator
    private final Vibrator mVibrator;

    // Media sound pool
    private final WaveSoundPool mSoundPool;

    // Looping media sound pool
    private final WaveSoundPool mLoopingSoundPool;

    // Flag to track whether the app is in the foreground
    private boolean mIsInForeground;

    // WtcMediaDevice manager (can switch between Java or Platform media devices)
    private final WtcMediaDeviceFactory mMediaDeviceFactory;

    // The underlying media devices
    private WtcMediaDeviceMicrophonePlatform mMicrophone;
    private WtcMediaDeviceSpeakerPlatform mSpeaker;

    // Main activity class launched when a notification is tapped
    private final Class<?> mClassActivityMain;

    // Session controller
    private WaveSessionController mSession;

    //Flag to check PTT_RX_INTRO sound is playing or not
    private boolean mCanPlayPttRxIntro = true;

    //Handler to check PTT_RX_INTRO sound playing or not.
    private Handler mCanPlayPttRxIntroHandler = new Handler();

    //Runnable that allows the PTT_RX_INTRO sound to be played again
    private Runnable mCanPlayPttRxIntroRunnable= new Runnable() {
        public void run() {
            mCanPlayPttRxIntro=true;
        };
    };
    
    //Flag preventing that the PTT_ERROR sound is continually played
    private boolean preventSoundPlayPttErrorLooping;

    /**
     * WavePlatformManager constructor.
     *
     * <p><i>Note that you don't call this constructor from your code.</i></p>
     *
     * @param context Application context.
     * @param preferences Application preferences.
     * @param session Session controller.
     * @param classActivityMain Main activity class, launched when a notification is tapped.
     */
    public WavePlatformManager(Context context, WSDKPreferences preferences, WaveSessionController session, Class<?> classActivityMain) {
        // Passing null makes the full constructor create a real WtcMediaDeviceFactoryPlatform from
        // the preferences.
        this(context, preferences, session, classActivityMain, null);
    }

    /**
     * WavePlatformManager constructor.
     *
     * <p><i>Note that you don't call this constructor from your code.</i></p>
     *
     * @param context Application context.
     * @param preferences Application preferences.
     * @param session Session controller.
     * @param classActivityMain Main activity class, launched when a notification is tapped.
     * @param mockMediaDeviceFactoryPlatform WtcMediaDeviceFactoryPlatform object to use;
     *         if null, a new one is created.
     */
    public WavePlatformManager(Context context, WSDKPreferences preferences,
            WaveSessionController session,
            Class<?> classActivityMain,
            WtcMediaDeviceFactoryPlatform mockMediaDeviceFactoryPlatform) {

        // Verify arguments
        if (context == null) {
            // Only context and preferences are checked. session goes into both sound pools
            // unchecked, and stopAllLoopingSoundAndVibration dereferences it. A null
            // classActivityMain makes showNotification(int, String) return false.
            throw new IllegalArgumentException("context cannot be null");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("preferences cannot be null");
        }

        // Use the given object, or create a real one
        WtcMediaDeviceFactoryPlatform mediaDeviceFactoryPlatform;
        if (mockMediaDeviceFactoryPlatform == null) {
            mediaDeviceFactoryPlatform = new WtcMediaDeviceFactoryPlatform(preferences);
        }
        else {
            mediaDeviceFactoryPlatform = mockMediaDeviceFactoryPlatform;
        }

        // Store application context
        mContext = context;

        // Store app preferences
        mPreferences = preferences;

        // Save session manager
        mSession = session;

        // Store main activity class
        mClassActivityMain = classActivityMain;

        // Store WtcMediaDeviceFactory
        mMediaDeviceFactory = mediaDeviceFactoryPlatform;

        // Get NotificationManager
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create new Wave data connection manager
        mDataConnectionManager = new WaveDataConnectionManager(mContext);

        // Get Vibrator manager
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Create the sound pools
        mSoundPool = new WaveSoundPool(mContext, mSession);
        // Looping sounds get their own pool, so soundStopLooping can stop them without cutting off
        // one-shot sounds played on mSoundPool.
        mLoopingSoundPool = new WaveSoundPool(mContext, mSession);

        // Set the flag
        mIsInForeground = false;
    }

    /**
     * Gets the application's context.
     *
     * @return Application context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the Wave preferences.
     *
     * @return Preferences.
     */
    public WSDKPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Convenience method to get a value for the "DebugEnabled" preference.
     */
    public boolean getDebugEnabled() {
        return mPreferences.getDebugEnabled();
    }

    /**
     * Gets a string from an external resource file.
     *
     * @param id Resource id of the string to retrieve.
     */
    public String getString(int id) {
        return mContext.getString(id);
    }

    /**
     * The plural form is chosen by quantity under the current locale's rules, then formatArgs are
     * substituted into it.
     */
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
    	return mContext.getResources().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * Get the application description string as defined in the <code>R.string.package_code</code>
     * resource file.
     *
     * @return Application description string.
     */
    public String getAppDescription() {
        return mContext.getString(R.string.package_code);
    }

    /**
     * Gets the application's package name.
     */
    public String getPackageName() {

        return mContext.getPackageName();
    }
    
    /**
     * Gets the IMEI value of the phone. If the IMEI value is null, or consists
     * of a single repeated character, then the serial number is returned instead.
     */
    public String getDeviceId() {
        // TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission.
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String id = tm.getDeviceId();
        // matches() must consume the whole string, so this accepts only one character repeated two
        // or more times. For example, "000000000000000" falls back to Build.SERIAL, while "0" or
        // "0000001" is returned unchanged.
        String pattern = "((.)\\2+)"; // match repeating patterns of same character
        if ((id == null) || id.matches(pattern)) {
            id = android.os.Build.SERIAL;
        }

        return id;
    }

    /**
     * Gets the app's version name as defined in the manifest.
     *
     * @return Version name.
     */
    public String getAppVersion() {
        return WaveUtils.getVersionName(mContext);
    }

    /**
     * Gets the app's version code as defined in the manifest.
     *
     * @return Version code.
     */
    public String getAppBuildVersion() {
        Integer versionCode = WaveUtils.getVersionCode(mContext);
        // The boxed version code becomes its decimal text, e.g. 42 gives "42".
        return versionCode.toString();
    }

    /**
     * Get a reference to the underlying WtcMediaDeviceFactory instance.
     *
     * @return WtcMediaDeviceFactory
     */
    public WtcMediaDeviceFactory getMediaDeviceFactory() {
        return mMediaDeviceFactory;
    }

    /**
     * Sets the (voice) audio codec to be used with the server.
     *
     * @param codec Desired audio codec
     */
    public void setAudioCodec(byte codec) {
        // This is the same monitor that getMicrophone and getSpeaker hold, so a codec change never
        // interleaves with lazy device creation. An unchanged codec makes no call into the
        // factory.
        synchronized (mMediaDeviceFactory) {
            if (codec != mMediaDeviceFactory.getAudioCodec()) {
                mMediaDeviceFactory.setAudioCodec(codec);
            }
        }
    }

    /**
     * Get a reference to the underlying Microphone instance.
     *
     * @return WtcMediaDeviceMicrophonePlatform instance.
     */
    public WtcMediaDeviceMicrophonePlatform getMicrophone() {
        synchronized (mMediaDeviceFactory) {
            // Created once and then shared. Every caller gets the same microphone instance until
            // this object is discarded.
            if (mMicrophone == null) {
                mMicrophone = mMediaDeviceFactory.createMicrophone();
            }
            return mMicrophone;
        }
    }

    /**
     * Get a reference to the underlying Speaker instance.
     *
     * @return WtcMediaDeviceSpeakerPlatform instance.
     */
    public WtcMediaDeviceSpeakerPlatform getSpeaker() {
        synchronized (mMediaDeviceFactory) {
            if (mSpeaker == null) {
                // The speaker is created lazily, once. The stream-type override below is applied
                // only at creation, so it never runs again for an existing speaker.
                mSpeaker = mMediaDeviceFactory.createSpeaker();
                WtcLog.info(TAG, "Running on a " + WtcString.quote(Build.MANUFACTURER) + " "
                        + WtcString.quote(this.getModel()) + " device");
                // On the BUILD_MODEL_TC55 model, speaker audio is routed to the voice-call stream
                // instead of the factory's default.
                if (getModel().equals(BUILD_MODEL_TC55)) {
                    WtcLog.info(TAG, "Build.MODEL.equals(" + WtcString.quote(this.getModel()) +
                            "): Setting mSpeaker StreamType to AudioManager.STREAM_VOICE_CALL");
                    mSpeaker.setStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            }

            return mSpeaker;
        }
    }

    /**
     * Gets a reference to the Wave data connection manager.
     *
     * @return WaveDataConnectionManager instance.
     */
    public WaveDataConnectionManager getDataConnectionManager() {
        return mDataConnectionManager;
    }

    /**
     * Shows a status notification icon in the Android status bar.
     *
     * <p>The content title is the <code>R.string.app_full_name</code> resource string.
     * Tapping the notification starts the given activity's class in a new task.</p>
     *
     * <p>To dismiss the notification display call <code>cancelNotification</code>,
     * with the same resId parameter used in the original call.</p>
     *
     * @param resId Request code of the notification. 101 is the ongoing notification,
     *              301 uses the "information" icon, 302 uses the "call" icon.
     *
     * @return true for success, otherwise false
     *
     * @see #cancelNotification
     */
    public boolean showNotification(int resId, int title, Activity activity) {
        // The title resource id is resolved to text first. The String overload then builds the
        // notification.
        return showNotification(resId, this.getString(title), activity);
    }
    /**
     * activity must be non-null: its runtime class, not mClassActivityMain, is the one launched
     * when the notification is tapped.
     */
    public boolean showNotification(int resId, String title, Activity activity) {
        String contentTitle = mContext.getString(R.string.app_full_name);
        String contentText = title;;
        String tickerText = title;
        int smallIconId;
        // Icon choice depends only on resId: 301 is information, 302 is call, and any other id
        // gets the connected icon.
        switch (resId) {
            case WaveSessionController.Notifications.PRIVATE_LINE_STATUS:
                smallIconId = R.drawable.ic_stat_info;
                break;
            case WaveSessionController.Notifications.PRIVATE_CALL_STATUS:
                smallIconId = R.drawable.ic_stat_call;
                break;
            default:
                smallIconId = R.drawable.ic_stat_connected;
        }
        Bitmap largeIcon = null;
        // Only 101 is treated as ongoing. showNotification(WaveNotification) uses the same test to
        // hand it to WaveService.
        boolean ongoing = (resId == WaveSessionController.Notifications.ONGOING);

        boolean autoCancelInitial = true;
        boolean progressIndeterminate = false;
        long progressCur = -1;
        boolean vibrate = false;

        Intent intent = new Intent(mContext, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = 0;
        // resId doubles as the PendingIntent request code, so each notification id gets its own
        // PendingIntent. With flags 0, an existing matching one is reused as is.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, resId, intent, flags);

        WaveNotification notification = new WaveNotification(mContext,
                                            resId,
                                            contentTitle,
                                            contentText,
                                            tickerText,
                                            smallIconId,
                                            largeIcon,
                                            ongoing,
                                            autoCancelInitial,
                                            progressIndeterminate,
                                            progressCur,
                                            vibrate,
                                            pendingIntent,
                                            null);
        return showNotification(notification);
    }

    /**
     * Shows a status notification icon in the Android status bar.
     *
     * @param notification Format-specific notification object.
     *
     * @return true for success, otherwise false
     *
     */
    public boolean showNotification(WaveNotification notification) {
        boolean status = true;

        int resId = notification.getRequestCode();

        // The route depends only on the request code, not on any ongoing setting inside the
        // WaveNotification itself.
        boolean ongoing = (resId == WaveSessionController.Notifications.ONGOING);

        if (ongoing) {
            // Creates a non-dismissable notification by handing it to WaveService.
            WtcLog.info(TAG, "showNotification: ongoing==true; Sending non-dismissable " +
                    "notification to WaveService: " + notification);
            Intent serviceIntent = new Intent(mContext, WaveService.class);
            // The extra key must match the one WaveService reads the notification from.
            serviceIntent.putExtra("notification", notification);
            ComponentName serviceComponentName = mContext.startService(serviceIntent);
            // startService returns null when the service cannot be found. Only then does this
            // report false.
            status = (serviceComponentName != null);
        }
        else {
            // Creates a dismissable notification in the status bar, with our application icon.
            WtcLog.info(TAG, "showNotification: ongoing==false; Showing dismissable notification: "
                    + notification);
            // Notifications are keyed by resId, so showing the same id again replaces the previous
            // one, and cancelNotification(resId) removes it. This branch always reports true.
            mNotificationManager.notify(resId, notification.getNotification());
        }

        return status;
    }

    /**
     * Dismisses the previous status notification matching the specified resource id.
     *
     * @param resId Resource id of the notification to cancel.
     *
     * @return true for success, otherwise false
     *
     * @see #showNotification
     */
    public boolean cancelNotification(int resId) {
        boolean status = true;

        // 101 was never posted through mNotificationManager, so it is removed by stopping
        // WaveService.
        if (resId == WaveSessionController.Notifications.ONGOING) {
            // The ongoing notification belongs to WaveService; stop the service.
            Intent serviceIntent = new Intent(mContext, WaveService.class);
            // stopService returns false if WaveService was not running.
            status = mContext.stopService(serviceIntent);
        }
        else {
            // Dismisses the previous status notification matching the specified id.
            mNotificationManager.cancel(resId);
        }

        return status;
    }

    /**
     * Show a toast with a LONG length on the UI thread.
     */
    public void showToastLong(String toastMessage, boolean toastInForeground) {
        // A toast is suppressed only when toastInForeground is true and the app is in the
        // foreground. With toastInForeground false it is always shown.
        if (!toastInForeground || !mIsInForeground) {
            WtcUtilsPlatform.toastLong(mContext, toastMessage);
        }
    }
    public void showToastLong(int toastMessageId, boolean toastInForeground) {
        if (!toastInForeground || !mIsInForeground) {
            WtcUtilsPlatform.toastLong(mContext, toastMessageId);
        }
    }

    /**
     * Show a toast on the UI thread.
     */
    public void showToastShort(String toastMessage, boolean toastInForeground) {
        // This uses the same suppression rule as showToastLong.
        if (!toastInForeground || !mIsInForeground) {
            WtcUtilsPlatform.toastShort(mContext, toastMessage);
        }
    }
    public void showToastShort(int toastMessageId, boolean toastInForeground) {
        if (!toastInForeground || !mIsInForeground) {
            WtcUtilsPlatform.toastShort(mContext, toastMessageId);
        }
    }

    /**
     * Notify the main activity that it has resumed.
     */
    public void onResume() {
        // The showToast methods read this flag to decide whether to suppress toasts marked
        // toastInForeground.
        mIsInForeground = true;
    }

    /**
     * Notify the main activity that it has paused.
     */
    public void onPause() {
        mIsInForeground = false;
    }

    /**
     * Notify the underlying platform code that Wave has disconnected from the server
     * for some reason, specified via the dataConnectionInfo object. This allows the
     * platform implementation to perform any required resets and clean up.
     *
     * @param dataConnectionInfo WaveDataConnectionInfo object retrieved from calling
     *                           WaveDataConnectionManager.getDataConnectionInfo.
     * @param endState The reason for the lost resource connection.
     */
    public void onDisconnected(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo, String endState) {
        // Stop any looping sounds and vibrations.
        stopAllLoopingSoundAndVibration();

        // Override as needed in derived class.
    }

    /**
     * Stops any current looping sounds and the error playing state, but does not
     * disable the global Looping flag.
     */
    public void stopAllLoopingSoundAndVibration() {
        WtcLog.info(TAG, "+stopAllLoopingSoundAndVibration()");

        // Stop any pending continuous sounds and vibrations.
        soundStopLooping();
        // mSession must be non-null here. The global looping flag is left as it is; only the
        // error-playing state is cleared.
        mSession.getPushToTalkManager().sendErrorPlayingMessageToHandler(false);

        WtcLog.info(TAG, "-stopAllLoopingSoundAndVibration()");
    }

    /**
     * Immediately stops playing any current looping resid id.
     */
    public void soundStopLooping() {

        WtcLog.info(TAG, "+soundStopLooping()");

        // Stop playing the looping resource.
        mLoopingSoundPool.stop(false);

        WtcLog.info(TAG, "-soundStopLooping()");
    }


    /**
     * Starts playing the PTT button touch notification resid.
     */
    public void soundPlayPttTouchAndVibrate() {

        WtcLog.info(TAG, "+soundPlayPttTouchAndVibrate()");

        // The second argument is false, matching the other one-shot sounds in this class.
        mSoundPool.playSound(R.raw.ptt_touch_tps, false);

        WtcLog.info(TAG, "-soundPlayPttTouchAndVibrate()");
    }

    /**
     * Starts playing the PTT trying resid.
     */
    public void soundPlayPttTryingAndVibrate() {

        WtcLog.info(TAG, "+soundPlayPttTryingAndVibrate(...)");

        mSoundPool.playSound(R.raw.ptt_trying);

        WtcLog.info(TAG, "-soundPlayPttTryingAndVibrate(...)");
    }

    /**
     * @return the preventSoundPlayPttErrorLooping
     */
    public boolean isPreventSoundPlayPttErrorLooping() {
		return preventSoundPlayPttErrorLooping;
	}

    /**
     * @param preventSoundPlayPttErrorLooping the preventSoundPlayPttErrorLooping to set
     */
	public void setPreventSoundPlayPttErrorLooping(boolean preventSoundPlayPttErrorLooping) {
		this.preventSoundPlayPttErrorLooping = preventSoundPlayPttErrorLooping;
	}

	/**
     * Plays the PTT denied resid once.
     */
	public void soundPlayPttErrorAndVibrate() {

		WtcLog.info(TAG, "+soundPlayPttErrorAndVibrateOnce()");

		mSoundPool.playSound(R.raw.ptt_error_tps, false);

		WtcLog.info(TAG, "-soundPlayPttErrorAndVibrateOnce()");
	}

    /**
     * Plays the PTT denied resid once, unless further plays are prevented.
     * If <code>looping</code> is false, further plays are prevented until
     * <code>setPreventSoundPlayPttErrorLooping(false)</code> is called.
     */
    public void soundPlayPttErrorAndVibrate(boolean looping) {
    	// With looping false, the first call plays and sets the flag, and later calls stay silent
    	// until setPreventSoundPlayPttErrorLooping(false). With looping true, every call plays
    	// while the flag is clear, and the flag is never set.
    	if (!preventSoundPlayPttErrorLooping) {
    		if (!looping) {
    			preventSoundPlayPttErrorLooping = true;
    		}
    		soundPlayPttErrorAndVibrate();
    	}

    }

    /**
     * Starts playing the PTT success resid with the grant sound gain from the preferences.
     */
    public void soundPlayPttSuccessAndVibrate() {

        WtcLog.info(TAG, "+soundPlayPttSuccessAndVibrate(...)");

        // The gain is read on each play, so a changed preference applies to the next grant sound.
        float gain = mPreferences.getGrantSoundGain();
        mSoundPool.playSound(R.raw.ptt_grant, false, gain);

        WtcLog.info(TAG, "-soundPlayPttSuccessAndVibrate(...)");
    }

    /**
     * Plays the DinD Grant sound so people can preview it in the settings menu.
     *  
     */
    public void previewPttGrant(float volume) {

        // The caller's volume replaces the preference gain, so a setting can be heard before it is
        // saved.
        mSoundPool.playSound(R.raw.ptt_grant, false, volume);

    }
    
    /**
     * Starts playing the Private Call Connected resid.
     */
    public void soundPlayPrivateCallConnectedAndVibrate() {
        mSoundPool.playSound(R.raw.incoming_private_call_intro);
    }

    /**
     * Starts playing the Call Hangup resid.
     */
    public void soundPlayCallHangupAndVibrate() {
        WtcLog.info(TAG, "+soundPlayCallHangupAndVibrate(...)");
        mSoundPool.playSound(R.raw.ptt_rx_outro_tps);
        WtcLog.info(TAG, "-soundPlayCallHangupAndVibrate(...)");
    }

    public void soundPlayHeadphonesConnected() {
        WtcLog.info(TAG, "+soundPlayHeadphonesConnected()");

        mSoundPool.playSound(R.raw.headphones_connected, false);

        WtcLog.info(TAG, "-soundPlayHeadphonesConnected()");
    }

    /**
     * Starts playing the group PTT RX intro sound.
     */
    public void soundPlayGroupPttRxIntro() {
        //checks the flag
        if (mCanPlayPttRxIntro) {
            // Intros play at most once per 2000 ms. The flag is cleared here and restored by
            // mCanPlayPttRxIntroRunnable on mCanPlayPttRxIntroHandler. Intros arriving within that
            // window are dropped, not queued.
            float gain = mPreferences.getGroupCallIncomingGain();
            mSoundPool.playSound(R.raw.ptt_incoming_audio_received, false, gain);
            //set not to play Group PTT incoming call sound any more
            mCanPlayPttRxIntro = false;
            //set runnable to play incoming sound again
            mCanPlayPttRxIntroHandler.postDelayed(mCanPlayPttRxIntroRunnable, 2000L);
        }
    }
    
    /**
     * Play the adjusted incoming group call.
     * @param volume
     */
    public void previewSoundPlayGroupPttRxIntro(float volume) {

        // This bypasses the 2000 ms gate and leaves mCanPlayPttRxIntro untouched, so previews
        // never suppress a real intro.
        mSoundPool.playSound(R.raw.ptt_incoming_audio_received, false, volume);

    }

    /**
     * Get the model of the current device. This value is retrieved from
     * <code>Build.MODEL</code>.
     *
     * @return Current device model.
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Overloaded showNotification convenience methods...
     */
    public boolean showNotification(int resId, int title) {
        return showNotification(resId, this.getString(title));

    }

    public boolean showNotification(int resId, String title) {
        // Without a main activity class there is nothing to launch on tap, so nothing is shown and
        // false is returned.
        if (mClassActivityMain == null) {
            return false;
        }
        String contentTitle = mContext.getString(R.string.app_full_name);
        String contentText = title;
        String tickerText = title;
        int smallIconId;
        switch (resId) {
            case WaveSessionController.Notifications.PRIVATE_LINE_STATUS:
                smallIconId = R.drawable.ic_stat_info;
                break;
            case WaveSessionController.Notifications.PRIVATE_CALL_STATUS:
                smallIconId = R.drawable.ic_stat_call;
                break;
            default:
                smallIconId = R.drawable.ic_stat_connected;
        }
        Bitmap largeIcon = null;
        boolean ongoing = (resId == WaveSessionController.Notifications.ONGOING);

        boolean autoCancelInitial = true;
        boolean progressIndeterminate = false;
        long progressCur = -1;
        boolean vibrate = false;

        Intent intent = new Intent(mContext, mClassActivityMain);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and updates it in place
        // when the notification is shown again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, resId, intent, flags);

        WaveNotification notification = new WaveNotification(mContext,
                                            resId,
                                            contentTitle,
                                            contentText,
                                            tickerText,
                                            smallIconId,
                                            largeIcon,
                                            ongoing,
                                            autoCancelInitial,
                                            progressIndeterminate,
                                            progressCur,
                                            vibrate,
                                            pendingIntent,
                                            null);
        return showNotification(notification);
    }

    /**
     * Returns whether audio is currently being streamed to the speaker, either in a
     * call or group PTT session.
     *
     * @return true if audio is being streamed, otherwise false.
     */
    public boolean isAudioStreaming() {
        // mSpeaker is assigned only by getSpeaker(). Calling this before getSpeaker() throws
        // NullPointerException.
        return mSpeaker.isAudioStreaming();
    }

    /**
     * A build counts as debug when the manifest marks this package debuggable. An unknown package
     * yields false.
     */
    private boolean isDebugBuild(PackageManager pacMan) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = pacMan.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        return false;
    }

    public String getStringFromUiPackage(String ridName) {
        String retString = null;
        PackageManager pacMan = getContext().getPackageManager();
        try {
            Resources res = pacMan.getResourcesForApplication(getPackageName());
            int resourceId = res.getIdentifier(ridName, "string", getPackageName());
            // getIdentifier returns 0 for an unknown name, which leaves retString null.
            if (resourceId != 0) {
                retString = res.getString(resourceId);
                if (retString == null) {
                    WtcLog.info(TAG, "getStringFromUiPackage(" + ridName + ") - null");
                    if (isDebugBuild(pacMan)) {
                        throw new NullPointerException();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Debug builds fail loudly on a missing string; otherwise any error is swallowed.
            if (retString == null && isDebugBuild(pacMan)) {
                throw new NullPointerException();
            }
            return retString;
        }
    }

}
