package com.zalvidor.wave.thinclient.session;

import android.os.Handler;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WaveReconnectTimer {
    private static final String TAG = WtcLog.TAG(WaveReconnectTimer.class);

    /**
     * Delays run 3000, 6000, 12000, 24000, 48000, then stay at 60000 ms.
     */
    private static final int RECONNECT_DELAY_MIN_MILLIS = 3000; // 3 seconds
    private static final int RECONNECT_DELAY_MAX_MILLIS = 60000; // 60 seconds
    private static final int RECONNECT_SCALING_FACTOR = 2;

    private int mReconnectAttempts;
    /**
     * The Handler binds to the looper of the thread constructing this object. The runnable always
     * runs there.
     */
    private Handler mReconnectHandler = new Handler();
    private int mReconnectDelay;
    private boolean isReconnectTimerStarted = false;
    private boolean canStartReconnectTimer = true;

    WaveSessionController mSession;

    /**
     * This constructor must be passed a reference to the WaveSessionController
     * object whose reconnect timer this instance will manipulate via the instance 
     * method {@link #start() }
     * @param session : WaveSessionController to invoke disconnectedRequestSignIn() on during 
     * reconnection attempts
     * @throws NullPointerException : If session is null
     */
    public WaveReconnectTimer(WaveSessionController session)
                                throws NullPointerException{
        if (session == null) {
            throw new NullPointerException();
        }
        mSession = session;
    }

    /**
     * Starts the reconnect timer; further calls are ignored until
     * {@link #stop()} is called.
     */
    public void start() {
        WtcLog.info(TAG, "start()");
        synchronized (mReconnectHandler) {
            // Only the first start() after construction or stop() posts the runnable. Later calls
            // are ignored.
            if (canStartReconnectTimer) {
                canStartReconnectTimer = false;
                mReconnectHandler.removeCallbacks(mReconnectRunnable);
                mReconnectHandler.post(mReconnectRunnable);
            } else {
                WtcLog.info(TAG, "WaveReconnectTimer already started: ignoring call.");
            }
        }
    }

    /**
     * This method must be used to stop the reconnect timer and reset automatic
     * reconnection interval to minimum, time in milliseconds before first
     * attempt.
     */
    public void stop() {
        WtcLog.info(TAG, "stop()");
        // Clearing isReconnectTimerStarted makes the next run restart at the minimum delay with
        // attempts reset to 0.
        canStartReconnectTimer = true;
        isReconnectTimerStarted = false;
        synchronized (mReconnectHandler) {
            mReconnectHandler.removeCallbacks(mReconnectRunnable);
        }
    }


    /**
     * While not connected, requests a sign-in and schedules itself to run again,
     * doubling the delay each time from the minimum up to the maximum delay.
     */
    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {

            // Any pending copy is dropped, so at most one run is queued at a time.
            mReconnectHandler.removeCallbacks(mReconnectRunnable);

            // Once connected, nothing is rescheduled and the loop ends. start() stays ignored
            // until stop() is called.
            if(!mSession.isConnected()) {
                if(!isReconnectTimerStarted) {
                   isReconnectTimerStarted = true;
                   mReconnectAttempts = 0;
                   mReconnectDelay = RECONNECT_DELAY_MIN_MILLIS;
                   // The next check is queued before sign-in is requested, so the loop continues
                   // even if that request does not return promptly.
                   mReconnectHandler.postDelayed(mReconnectRunnable, mReconnectDelay);
                   mSession.disconnectedRequestSignIn();
                } else if(isReconnectTimerStarted) {
                    // Keep scaling wait delay until we restore connection which resets the values.
                    mReconnectAttempts++;
                    // Capping at 60000 before the next doubling keeps the value at or below
                    // 120000, far from int overflow.
                    mReconnectDelay = mReconnectDelay * RECONNECT_SCALING_FACTOR;
                    if (mReconnectDelay > RECONNECT_DELAY_MAX_MILLIS) {
                        mReconnectDelay = RECONNECT_DELAY_MAX_MILLIS;
                    }
                    mReconnectHandler.postDelayed(mReconnectRunnable, mReconnectDelay);
                    mSession.disconnectedRequestSignIn();
               }

            }
            WtcLog.info(TAG, "ReconnectTimer: mReconnectAttempts="
                    + mReconnectAttempts);
            WtcLog.info(TAG, "mReconnectHandler.postDelayed(mReconnectRunnable, "
                    + mReconnectDelay + ");");
        }
    };

    /**
     * Return the current value of the reconnect attempts counter.
     * @return : Number of reconnect attempts that have been made
     */
    public int getReconnectAttempts() {
        // Only rescheduling runs are counted, so the first sign-in attempt leaves this at 0.
        return mReconnectAttempts;
    }

}
