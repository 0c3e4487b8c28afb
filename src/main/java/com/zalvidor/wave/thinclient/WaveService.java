package com.zalvidor.wave.thinclient;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

/**
 * Foreground service whose purpose is to allow the Wave SDK to put
 * its thread in the foreground. This way it's less likely to be killed.
 * A (notification) icon shows that the Wave SDK is running. 
 */
public class WaveService extends Service {

	public static final String EXTRA_NOTIFICATION = "notification";
    private static final String TAG = WtcLog.TAG(WaveService.class);

	@Override
	public void onCreate() {
		WtcLog.debug(TAG, "+onCreate()");
		super.onCreate();
		WtcLog.debug(TAG, "-onCreate()");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// not using a binder, so return null
		try {
			WtcLog.debug(TAG, "+onBind(intent="+WtcUtilsPlatform.toString(intent)+")");
		} finally {
			WtcLog.debug(TAG, "-onBind(intent="+WtcUtilsPlatform.toString(intent)+")");
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			WtcLog.info(TAG, "+onStartCommand(intent="+WtcUtilsPlatform.toString(intent)+", flags="+flags+", startId="+startId+")");
	        // A START_STICKY restart delivers a null intent, so no foreground promotion happens
	        // then.
	        if (intent != null) {
	            final Bundle extras = intent.getExtras();
	            if (extras != null) {
		            if (extras.containsKey(EXTRA_NOTIFICATION)) {
		               // The extra must hold a WaveNotification. Its request code becomes the
		               // notification id, which Android rejects if it is 0.
		               WaveNotification waveNotification = extras.getParcelable(EXTRA_NOTIFICATION);
		               startForeground(waveNotification.getRequestCode(), waveNotification.getNotification());
		            }
	            }
	        }
	        return START_STICKY; // this value informs android that it can re-create this service if it has to kill it 
		} finally {
			WtcLog.info(TAG, "-onStartCommand(intent="+WtcUtilsPlatform.toString(intent)+", flags="+flags+", startId="+startId+")");
		}
	}

	@Override
	public void onDestroy() {
		WtcLog.info(TAG, "+onDestroy()");
		super.onDestroy();
		// telling Android to remove itself and the foreground notification that it put up when constructed/started
		stopForeground(true); 
		WtcLog.info(TAG, "-onDestroy()");
	}
}
