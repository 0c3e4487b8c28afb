package com.zalvidor.wave;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.bluetooth.BluetoothHelper;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.settings.ActivityDebug;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.PushToTalkManager;
import com.zalvidor.wave.thinclient.session.WaveBluetoothReceiver;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionErrorHandler;

import java.util.Arrays;
import java.util.Set;

/**
 * Application-wide holder of the session controller, preferences and analytics tracker. It also
 * supplies the push-to-talk endpoint mode, which is on exactly while a private call is up.
 */
public class ApplicationWave extends Application implements PushToTalkManager.EndpointModeManager {

    private final static String TAG = WtcLog.TAG(ApplicationWave.class);

    private WaveSessionController mSession;

    private Set<String> mSupportedBluetoothDevices, mSupportedLowEnergyDevices;

    private Preferences mPreferences;

    private Tracker mTracker;

    private WaveBluetoothReceiver mBluetoothReceiver;

    /**
     * Set true by a private call connect message, and cleared by a hang-up or a client disconnect.
     * It is read through getIsInEndpointMode.
     */
    private Boolean mIsInPrivateCall = false;

    /**
     * This runs in a field initializer, so makeInjection is called during construction, before
     * onCreate and before any subclass fields are initialised. An override must not rely on
     * either.
     */
    private final Injection injection = makeInjection();

    protected Injection makeInjection() {
        return new Injection(this);
    }

    public Injection getInjection() {
        return injection;
    }

    /**
     * Holds the application only through a weak reference and forwards each message to
     * handleMessage below.
     */
    private final WtcWeakReferenceHandler<ApplicationWave> mHandler = new WtcWeakReferenceHandler<ApplicationWave>(
            this) {
        @Override
        protected void handleMessage(ApplicationWave reference, Message msg) {
            reference.handleMessage(msg);
        }
    };

    /**
     * Messages with other codes are ignored. A disconnect also clears the flag, so endpoint mode
     * does not outlive the connection.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.PRIVATE_CALL_CONNECTED: // private call connected
                WtcLog.info(TAG, "handleMessage: PRIVATE_CALL_CONNECTED");
                mIsInPrivateCall = true;
                break;
            case Messages.PRIVATE_CALL_HANGUP: // private call hang-up
                WtcLog.info(TAG, "handleMessage: PRIVATE_CALL_HANGUP");
                mIsInPrivateCall = false;
                break;
            case Messages.CLIENT_DISCONNECTED: // client disconnected
                WtcLog.warn(TAG, "handleMessage: CLIENT_DISCONNECTED");
                mIsInPrivateCall = false;
                break;
        }
    }

    @Override
    public void onCreate() {
        WtcLog.debug(TAG, "+onCreate()");
        super.onCreate();
        // Preferences must be loaded first, because the session controller, both device lists and
        // the debug flag all read from them.
        mPreferences = injection.providePreferences();
        // Re-applies the stored debug setting through its setter at every start-up.
        mPreferences.setDebugEnabled(mPreferences.getDebugEnabled());

        final WaveSessionErrorHandler sessionErrorHandler = new WaveSessionErrorHandler(this, ActivityMain.class,
                ActivityDebug.class);
        // The session takes the analytics tracker, so getDefaultTracker creates it on first use
        // here.
        mSession = new WaveSessionController(this, mPreferences, sessionErrorHandler, ActivityMain.class, getDefaultTracker());
        mSession.attach(mHandler);
        mSupportedBluetoothDevices = mPreferences.getSupportedBluetoothDevices();
        mSupportedLowEnergyDevices = mPreferences.getDefaultSupportedBluetoothLowEnergy();

        // A null list is only logged, so getSupportedBluetoothDevices can return null to callers.
        if (mSupportedBluetoothDevices == null) {
            Log.wtf("ApplicationWave", "device list null");
        } else {
            Log.wtf("ApplicationWave", "device list loaded");
        }

        // Both steps use mSession, so they must come after it is created. The known device values
        // are written before the receiver starts getting broadcasts.
        initializeKnownBluetoothDeviceValues();
        startBluetoothService();

        // restart the app on an uncaught exception
        WtcLog.info(TAG, "UncaughtExceptionHandler - installing");
        final Context context = getApplicationContext();
        // Installed for every thread. It tries to sign out, relaunches ActivityMain and then kills
        // the process. If the sign-out throws, the error is logged and the restart still goes
        // ahead.
        Thread.UncaughtExceptionHandler restartOnCrashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                WtcLog.info(TAG, "UncaughtExceptionHandler - restart Wave");
                final Intent intent = new Intent(context, ActivityMain.class);
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // makes the relaunch start from an empty activity stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try{
                    // Try to sign out before restarting
                    mSession.requestSignout();
                }
                catch (Exception err){
                    WtcLog.error(TAG, Arrays.toString(err.getStackTrace()));
                }
                // The launch is requested before the process is ended.
                startActivity(intent);
                Process.killProcess(Process.myPid());
                // Reached only if killProcess returns.
                System.exit(0);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(restartOnCrashHandler);

        // start the wear service
        Intent intent = new Intent(this, WaveWearService.class);
        startService(intent);

        WtcLog.debug(TAG, "-onCreate()");
    }

    /**
     * Endpoint mode is the same thing as being in a private call.
     */
    @Override
    public boolean getIsInEndpointMode() {
        return mIsInPrivateCall;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        WtcLog.debug(TAG, "+onConfigurationChanged(newConfig=" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
        WtcLog.debug(TAG, "-onConfigurationChanged(newConfig=" + newConfig + ")");
    }

    @Override
    public void onLowMemory() {
        WtcLog.debug(TAG, "+onLowMemory()");
        super.onLowMemory();
        WtcLog.debug(TAG, "-onLowMemory()");
    }

    @Override
    public void onTerminate() {
        WtcLog.debug(TAG, "+onTerminate()");
        super.onTerminate();
        // Only the session reference is dropped here; nothing else is released.
        if (mSession != null) {
            mSession = null;
        }
        WtcLog.debug(TAG, "-onTerminate()");
    }

    /**
     * Null before onCreate has run and after onTerminate.
     */
    public WaveSessionController getSession() {
        return mSession;
    }

    /**
     * Returns debug enable setting.
     */
    public boolean getDebugEnabled() {
        return mPreferences.getDebugEnabled();
    }

    /**
     * Returns the supported bluetooth devices, as loaded at application start-up
     */
    public Set<String> getSupportedBluetoothDevices() {
        return mSupportedBluetoothDevices;
    }

    /**
     * Sets the supported bluetooth devices list.
     */
    public void setSupportedBluetoothDevices(Set<String> devices) {
        // Updates the in-memory set and stores it, so later reads and the next launch see the same
        // devices.
        mSupportedBluetoothDevices = devices;
        mPreferences.setSupportedBluetoothDevices(devices);
    }

    /**
     * Returns the Preferences object for this {@link ApplicationWave}
     * @return Preferences for this {@link ApplicationWave}
     */
    protected Preferences getPreferences() {
        return mPreferences;
    }

    /**
     * Determines if the current device is a tablet
     * @param context the context being referred to
     * @return either true (device is tablet) or false (otherwise)
     */
    public static Boolean isTablet(Context context) {
        // The size class is masked out of screenLayout before comparing. LARGE (3) and XLARGE (4)
        // count as tablets; SMALL (1) and NORMAL (2) do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Lets an activity follow the user's rotation setting if current device is a tablet
     * @param activity the activity to rechoose its rotation setting
     */
    public void setRotationEnabledForTablets(Activity activity){
        // On other devices the activity's requested orientation is left unchanged.
        if (isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Allows a tablet activity to set the orientation as specified by its orientationType
     * @param activity the activity to change orientation
     * @param orientationType an Integer by which an orientation is specified, falls back to
     *                        portrait with a warning if not one of the four choices
     */
    public void setOrientationForTablets(Activity activity, int orientationType){
        // On non-tablets nothing is changed and nothing is logged.
        if (isTablet(activity)) {
            switch (orientationType) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    WtcLog.info(TAG, "Orientation changed to: landscape");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    WtcLog.info(TAG, "Orientation changed to: portrait");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    WtcLog.info(TAG, "Orientation changed to: reverse landscape");
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    WtcLog.info(TAG, "Orientation changed to: reverse portrait");
                    break;
                // Any other value, such as SCREEN_ORIENTATION_SENSOR, is replaced by portrait
                // rather than passed through.
                default: {
                    orientationType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    WtcLog.warn(TAG, "Not a valid orientation type. Default to: portrait");
                } break;
            }
            activity.setRequestedOrientation(orientationType);
        }
    }

    /**
     * Get the default tracker that presents analytics for the whole app
     * @return the one-and-only tracker object set up to monitor the Wave application
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so concurrent first calls cannot create two trackers. One
        // tracker is made and reused from then on.
        if(mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            // IP anonymisation is applied to every hit this tracker sends.
            mTracker.setAnonymizeIp(true);
        }
        return mTracker;
    }

    /**
     * Returns the supported bluetooth low energy devices, as loaded at application start-up
     */
    public Set<String> getSupportedLeDevices() {
        return mSupportedLowEnergyDevices;
    }

    /**
     * Writes the initial known bluetooth device values to the preferences.
     */
    private void initializeKnownBluetoothDeviceValues() {
        BluetoothHelper.writeInitialPreferences(mSession, this, this);
    }

    /**
     * Registers the bluetooth receiver for connection, PTT button and airplane mode broadcasts.
     */
    private void startBluetoothService( ) {
        // One receiver instance serves all four filters registered below.
        mBluetoothReceiver = new WaveBluetoothReceiver( null,this,mSession);

        // Register for broadcasts when a device connects.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mBluetoothReceiver, filter);

        // Register for broadcasts when a device disconnects
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Custom action string, matched exactly as written.
        IntentFilter savoxFilter = new IntentFilter("#p");
        IntentFilter airplaneModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        // Each filter is registered separately, so the same receiver gets ACL connect, ACL
        // disconnect, the custom action and airplane mode changes.
        registerReceiver(mBluetoothReceiver, filter);
        registerReceiver(mBluetoothReceiver, savoxFilter);
        registerReceiver(mBluetoothReceiver, airplaneModeFilter);

    }
}
