package com.zalvidor.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

/**
 * Maps a broadcast key event to the listener's R2 button state: ACTION_DOWN reports true and
 * ACTION_UP reports false. Any other action, or an intent without extras or a key event, is
 * ignored.
 */
public class WaveInputReceiver extends BroadcastReceiver {
	
	private static final String TAG = WtcLog.TAG(WaveInputReceiver.class);
	
	private WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks mListener;
	
	public WaveInputReceiver( WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener ) {
		// Rejected here so that onReceive can call the listener without a null check.
		if(listener == null) {
			throw new IllegalArgumentException("Fail: Expected non-null listener. "
					+ "Who should be listening to these events?");
		}
		
		mListener = listener;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The finally block logs the exit line on the early returns as well.
		try {
			WtcLog.info(TAG, "+onReceive(..., intent="+ WtcUtilsPlatform.toString(intent) +")");

			Bundle extras = intent.getExtras();
			if( extras == null ) {
				return;
			}
			
			KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
			if( keyEvent == null ) {
				return;
			}

			WtcLog.info(TAG, "Received keyEvent event:" + keyEvent);

			switch( keyEvent.getAction() ) {
			case KeyEvent.ACTION_DOWN:
				mListener.onMotorolaButtonR2(true);
				break;
			case KeyEvent.ACTION_UP:
				mListener.onMotorolaButtonR2(false);
				break;
			}
		} finally {
			WtcLog.info(TAG, "-onReceive(...)");
		}
	}

}
