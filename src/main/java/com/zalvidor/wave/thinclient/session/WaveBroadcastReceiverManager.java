/*
 * Owns the receivers that feed button, headset and settings events to one callback listener, and
 * registers or removes them as a group. The constructor builds the receivers and the intent
 * filter; start registers them once, stop unregisters them, and restart does both only while
 * registered. A settings observer watches the system media-button receiver setting and
 * re-registers when a different component is written there. The newer headset receiver is used
 * only on API 21 and above.
 */
package com.zalvidor.wave.thinclient.session;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WaveBroadcastReceiverManager
{
    private static final String TAG = WtcLog.TAG(WaveBroadcastReceiverManager.class);

    private final Context mContext;
    private final WaveInputReceiver mInputReceiver;
    private final WaveMediaHeadsetLegacyReceiver mHeadsetLegacyReceiver;
    private final AudioManager mAudioManager;
    private final ComponentName mMediaButtonComponentName;
    private final IntentFilter mRequestFilter;
    private final SettingsObserver mSettingsObserver;
    /**
     * Guards start and stop so repeated calls neither register nor unregister twice.
     */
    private boolean mIsRegistered;
    private WaveUserSwitchReceiver mUserSwitchReceiver;
    private WaveHeadsetReceiver mHeadsetReceiver;
    public static final String INTENT_CATEGORY_MOTOROLA_BUTTON = "com.zalvidor.button";
    public static final String INTENT_ACTION_MOTOROLA_BUTTON_R2 = "com.zalvidor.button.R2";

    public static interface WaveBroadcastReceiverCallbacks
    {
        void onUserForegrounded();
        void onUserBackgrounded();
        void onError(int errorCode);
        void onHeadsetInserted();
        void onHeadsetRemoved();
        void onScreenOn();
        void onScreenOff();
        void onButtonPress(int keyCode);
        void onButtonRelease(int keyCode);
        void onMotorolaButtonR2(boolean pressed);
    }

    public WaveBroadcastReceiverManager(WavePlatformManager platformManager,
                                        WaveBroadcastReceiverCallbacks listener)
    {
        if (platformManager == null)
        {
            throw new IllegalArgumentException("platformManager cannot be null");
        }
        if (listener == null)
        {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // Both arguments are checked above, so every receiver built below gets a non-null
        // listener.
        mContext = platformManager.getContext();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        if (Build.MODEL.startsWith("LEX L10"))
        {
        }

        mUserSwitchReceiver = new WaveUserSwitchReceiver(mContext, listener);
        mInputReceiver = new WaveInputReceiver(listener);
        mHeadsetLegacyReceiver = new WaveMediaHeadsetLegacyReceiver(listener);
        // Names the legacy headset receiver class in this package; the same name is handed to
        // AudioManager and compared with the system setting by the observer.
        mMediaButtonComponentName = new ComponentName(mContext.getPackageName(),
                                                      WaveMediaHeadsetLegacyReceiver.class.getName());

        // Below API 21 mHeadsetReceiver stays null, so every use of it sits behind this same
        // check.
        if (useNewHeadsetReceiver())
        {
            mHeadsetReceiver = new WaveHeadsetReceiver(mContext, listener);
        }
        // Its Handler binds to the Looper of the constructing thread, so this constructor must run
        // on a thread with a Looper, and change callbacks arrive on that thread.
        mSettingsObserver = new SettingsObserver(mContext,
                                                 mMediaButtonComponentName);

        // The filter lists the button category and the R2 action and is used only to register the
        // input receiver.
        mRequestFilter = new IntentFilter();
        mRequestFilter.addCategory(INTENT_CATEGORY_MOTOROLA_BUTTON);
        mRequestFilter.addAction(INTENT_ACTION_MOTOROLA_BUTTON_R2);
    }

    public void start()
    {
        // A second start while registered does nothing.
        if (!mIsRegistered)
        {
            mContext.registerReceiver(mInputReceiver, mRequestFilter);
            // Claims media-button events for the legacy receiver component, the same component the
            // observer compares against the system setting.
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonComponentName);
            mContext.registerReceiver(mHeadsetLegacyReceiver, mHeadsetLegacyReceiver.getFilter());

            if (useNewHeadsetReceiver())
            {
                mHeadsetReceiver.startListeningForEvents();
            }
            mSettingsObserver.start();

            // Set only after every registration call has returned, so an exception part way leaves
            // the flag false.
            mIsRegistered = true;
        }
    }

    public void stop()
    {
        if (mIsRegistered)
        {
            // Cleared first, so the body runs at most once per start even if a later call throws.
            mIsRegistered = false;
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonComponentName);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets the remaining unregistrations still run.
            try
            {
                mContext.unregisterReceiver(mHeadsetLegacyReceiver);
            }
            catch (IllegalArgumentException e)
            {
                WtcLog.warn(TAG, "Unregistering HeadsetLegacyReceiver multiple times");
            }

            if (useNewHeadsetReceiver())
            {
                mHeadsetReceiver.stopListeningForEvents();
            }
            mSettingsObserver.stop();
            try
            {
                // Same handling as the headset receiver above, for the input receiver.
                mContext.unregisterReceiver(mInputReceiver);
            }
            catch (IllegalArgumentException e)
            {
                WtcLog.warn(TAG, "Unregistering InputReceiver multiple times");
            }
        }
    }

    public void restart()
    {
        // Does nothing when stopped, so a settings change never registers receivers the owner has
        // stopped.
        if (mIsRegistered)
        {
            this.stop();
            this.start();
        }
    }

    public boolean getIsHeadsetInserted()
    {
        // The answer always comes from the legacy receiver, whichever headset receiver is in use.
        return mHeadsetLegacyReceiver.getIsHeadsetInserted();
    }

    //-----------------------------------------------------------------------
    // Re-registers the receivers when another component takes the media button receiver.
    private class SettingsObserver extends ContentObserver
    {
        /**
         * System setting whose value is read as a flattened component name and compared with ours
         * in onChange.
         */
        private static final String MEDIA_BUTTON_RECEIVER = "media_button_receiver";
        private final Context mContext;
        private final ComponentName mComponentName;
        private final ContentResolver mContentResolver;

        SettingsObserver(Context context, ComponentName mComponentName)
        {
            super(new Handler());
            mContext = context;
            mContentResolver = mContext.getContentResolver();
            this.mComponentName = mComponentName;
        }

        public void start()
        {
            Uri intentReceiver = Settings.System.getUriFor(MEDIA_BUTTON_RECEIVER);
            // Watches this single setting URI only, not its descendants, since
            // notifyForDescendants is false.
            mContentResolver.registerContentObserver(intentReceiver, false, this);
        }

        public void stop()
        {
            mContentResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            WtcLog.debug(TAG, "onChange(selfChange=" + selfChange + ")");
            String intentReceiver = Settings.System.getString(mContentResolver, MEDIA_BUTTON_RECEIVER);
            String componentName = mComponentName.flattenToString();
            // Restarts only when another writer stored a non-null value naming a different
            // component; a null value or our own name leaves registration alone. E.g. the setting
            // changing to another app's receiver triggers stop then start, which registers our
            // component again.
            if(!selfChange && intentReceiver != null && !intentReceiver.equals(componentName))
            {
                WtcLog.warn(TAG, componentName + " stealing MEDIA_BUTTON_RECEIVER from " + intentReceiver);
                // This is the outer manager's restart, so nothing happens if the manager is not
                // registered.
                restart();
            }
        }
    }

    public boolean useNewHeadsetReceiver()
    {
        // API 21 is the cut-over between using only the legacy headset receiver and adding the
        // newer one.
        return Build.VERSION.SDK_INT >= 21;
    }

}
