package com.zalvidor.wave;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

/**
 * Started by ActivityHome on API 23+ while signed in. When the device enters doze and the app is
 * not exempt from battery optimizations, the network is cut off, so the session is told with
 * message 710 (DOZE_ENABLED); ActivityHome then signs out with reason 19 and ActivityMain shows
 * the doze dialog, which offers the exemption.
 */
@TargetApi(23)
public class WaveEnforcePowerSaveDisabledService extends Service {

    private static final String TAG = WtcLog.TAG(WaveEnforcePowerSaveDisabledService.class);

    private final BroadcastReceiver mIdleModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDoze();
        }
    };

    private boolean mReceiverRegistered;

    /**
     * True when the device is dozing and this app is not exempt from battery optimizations,
     * so a sign-in could not reach the server.
     */
    public static boolean checkIfDozeAndShouldPreventSignIn(PowerManager powerManager, WaveSessionController session) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return powerManager.isDeviceIdleMode()
                && !powerManager.isIgnoringBatteryOptimizations(session.getContext().getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mReceiverRegistered) {
            registerReceiver(mIdleModeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            mReceiverRegistered = true;
        }
        checkDoze();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            unregisterReceiver(mIdleModeReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkDoze() {
        WaveSessionController session = ((ApplicationWave) getApplication()).getSession();
        if (session != null && checkIfDozeAndShouldPreventSignIn((PowerManager) getSystemService(Context.POWER_SERVICE), session)) {
            WtcLog.warn(TAG, "checkDoze: device idle and not exempt from battery optimizations; sending DOZE_ENABLED");
            session.sendEmptyMessage(Messages.DOZE_ENABLED);
        }
    }
}
