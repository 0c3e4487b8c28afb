package com.zalvidor.wave.thinclient.session;

import android.content.Context;
import android.os.PowerManager;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * This class is the Wave wrapper around Android {@link PowerManager.WakeLock}
 * and logs all the PowerLock aquires and releases.
 */
public class WavePowerLock {

    // Tag for debugging
    @SuppressWarnings("unused")
    private static final String TAG = WtcLog.TAG(WavePowerLock.class);

    // Power lock
    private PowerManager.WakeLock mPowerLock;

    // Sync lock
    private final Object mSyncLock = new Object();

    // Application context
    private final Context mContext;

    /**
     * WavePowerLock constructor.
     *
     * @param context Application context.
     */
    public WavePowerLock(Context context) {
        mContext = context;
    }

    /**
     * Acquires a non-reference-counted partial wake lock, keeping the CPU
     * running, if one isn't held yet.
     */
    public void lock() {

        WtcLog.info(TAG, "+lock()");

        synchronized (mSyncLock) {

            // Create a new wake lock if we haven't made one yet.
            if (mPowerLock == null) {
                // Create a new wake lock...
                int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
                // PARTIAL_WAKE_LOCK keeps the CPU running while the screen and keyboard may turn
                // off.
                PowerManager wm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                mPowerLock = wm.newWakeLock(levelAndFlags, TAG);
                // Without reference counting, one release() frees the lock however many times it
                // was acquired. This matches unlock(), which releases only once.
                mPowerLock.setReferenceCounted(false);

                // Get the wake lock...
                // This will actually enable the wake lock, which prevents the device from
                // going to sleep.
                mPowerLock.acquire();
            }
            // mPowerLock is non-null here, either just created or kept from an earlier lock().
            WtcLog.info(TAG, "mPowerLock.isHeld()=" + mPowerLock.isHeld());
        }

        WtcLog.info(TAG, "-lock()");
    }

    /**
     * Releases the wake lock, if it is held, so that the device may sleep again.
     */
    public void unlock() {

        WtcLog.info(TAG, "+unlock()");

        synchronized (mSyncLock) {
            // The monitor is reentrant, so isLocked re-entering mSyncLock cannot deadlock.
            if (isLocked()) {
                // Release the wake lock.
                mPowerLock.release();
                // Dropping the reference makes the next lock() build and acquire a fresh wake
                // lock.
                mPowerLock = null;
                WtcLog.info(TAG, "mPowerLock Released");
            }
        }

        WtcLog.info(TAG, "-unlock()");
    }

    /**
     * Check whether PowerLock is being locked.
     *
     * @return PowerLock status
     */
    public boolean isLocked() {
        synchronized (mSyncLock) {
            // This is false before the first lock() and after unlock().
            return mPowerLock != null && mPowerLock.isHeld();
        }
    }
}
