package com.zalvidor.wave.thinclient.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * A manager class for wifi locks.
 */
public class WaveWifiLock {
    private static final String TAG = WtcLog.TAG(WaveWifiLock.class);
    /**
     * Every read and write of mWiFiLock happens under mSyncLock, so lock, unlock and isLocked may
     * be called from different threads.
     */
    private final Object mSyncLock = new Object();
    private final Context mContext;

    private WifiManager.WifiLock mWiFiLock;

    public WaveWifiLock(Context context) {
        this.mContext = context;
    }

    /**
     * Locks the WiFi so that the device can consistently transmit packets as well as background tasks.
     */
    @SuppressLint("InlinedApi")
    public void lock() {
        WtcLog.info(TAG, "+lock()");
        synchronized (this.mSyncLock) {
            // Calling lock() while already locked keeps the existing lock rather than creating and
            // acquiring a second one.
            if (this.mWiFiLock == null) {
                WifiManager wm = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
                int lockType = WifiManager.WIFI_MODE_FULL;

                // High performance mode is only available from API 12 on
                if (Build.VERSION.SDK_INT >= 12) {
                    lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                }

                this.mWiFiLock = wm.createWifiLock(lockType, TAG);
                // Make sure that the wifi lock is NOT ref counted
                this.mWiFiLock.setReferenceCounted(false);
                // Lock the wifi
                this.mWiFiLock.acquire();
            }
            // mWiFiLock is non-null here on both paths.
            WtcLog.info(TAG, "mWiFiLock.isHeld()=" + this.mWiFiLock.isHeld());
        }
        WtcLog.info(TAG, "-lock()");
    }

    /**
     * Remove the WiFi lock if and only if we currently have one.
     */
    public void unlock() {
        WtcLog.info(TAG, "+unlock()");
        synchronized (this.mSyncLock) {
            // Unlock the wifi
            if (this.mWiFiLock != null) {
                this.mWiFiLock.release();

                // Clearing the field lets the next lock() create and acquire a fresh lock, and
                // makes isLocked() return false.
                this.mWiFiLock = null;
                WtcLog.info(TAG, "mWiFiLock Released");
            }
        }
        WtcLog.info(TAG, "-unlock()");
    }

    public boolean isLocked() {
        synchronized (this.mSyncLock) {
            // This reports whether this object holds a lock instance, not the result of
            // WifiLock.isHeld().
            return (this.mWiFiLock != null);
        }
    }
}
