package com.zalvidor.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * used to detect a user switch (on the device)
 */
public class WaveUserSwitchReceiver extends BroadcastReceiver {

    private static final String TAG = WtcLog.TAG(WaveUserSwitchReceiver.class);

    private WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks mListener;

    /**
     * @param context
     *            the context for the user
     * @param listener
     *            the listener for the user switch events
     */
    public WaveUserSwitchReceiver(Context context, WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener) {
        // Both arguments are checked before anything is registered, so a rejected call leaves no
        // receiver behind. When both are null, the listener failure is reported.
        if (listener == null) {
            throw new IllegalArgumentException("Fail: Expected non-null listener. Who should be listening to these events?"); //$NON-NLS-1$
        } else if (context == null) {
            throw new IllegalArgumentException("Fail: Expected non-null context from WaveSessionController."); //$NON-NLS-1$
        }

        this.mListener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_BACKGROUND"); //$NON-NLS-1$
        filter.addAction("android.intent.action.USER_FOREGROUND"); //$NON-NLS-1$
        // Registering in the constructor means broadcasts can arrive as soon as the object exists.
        // Unregistering is left to the owner of the context.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter admits only these two actions, so one of the two flags is true for each
        // delivered intent.
        boolean userSentBackground = intent.getAction().equals("android.intent.action.USER_BACKGROUND"); //$NON-NLS-1$
        boolean userSentForeground = intent.getAction().equals("android.intent.action.USER_FOREGROUND"); //$NON-NLS-1$
        // The intent must carry extras. The user handle read here is only logged and never passed
        // to the listener.
        int user = intent.getExtras().getInt("android.intent.extra.user_handle"); //$NON-NLS-1$

        WtcLog.info(TAG, "user=" + user); //$NON-NLS-1$

        // Use Intents to listen for background and foreground requests
        if (userSentBackground) {
            WtcLog.info(TAG, "Switch received. User sent background, disconnect."); //$NON-NLS-1$
            this.mListener.onUserBackgrounded();
        } else if (userSentForeground) {
            WtcLog.info(TAG, "Switch received. User sent foreground, reconnect."); //$NON-NLS-1$
            this.mListener.onUserForegrounded();
        }
    }
}
