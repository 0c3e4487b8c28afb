/*
 * Listens for this device family's two PTT down and up broadcast actions and turns each into a
 * synthetic key event for the shared interpreter. The interpreter then reports press and release
 * back through the base class callbacks to the shared listener.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.GenericPTTButtonEventInterpreter;

public class PTTButtonReceiverBittium extends PTTButtonReceiver {
	private static final String TAG = WtcLog.TAG(PTTButtonReceiverBittium.class);
	private static final String INTENT_PTT_DOWN_BITTIUM = "com.elektrobit.pttbutton.PTTBUTTON_DOWN";
	private static final String INTENT_PTT_UP_BITTIUM = "com.elektrobit.pttbutton.PTTBUTTON_UP";

	/**
	 * This class intercepts PTT button presses and sends normal KeyEvents to
     * the app callbacks
	 */
	
	public PTTButtonReceiverBittium(){
        // The implicit super() call runs first and creates the interpreter when none exists, so by
        // this point the field is normally already set.
        if(sInterpreter == null)
            sInterpreter = new GenericPTTButtonEventInterpreter(this);
	}
	public PTTButtonReceiverBittium(ButtonEventInterpreter.ButtonInterpreterCallbacks aCallbacks){
		this();
		sListener = aCallbacks; 
	}
	
	public IntentFilter getFilter() {
		IntentFilter lFilter = new IntentFilter();
		lFilter.addAction(INTENT_PTT_DOWN_BITTIUM);
		lFilter.addAction(INTENT_PTT_UP_BITTIUM);
		// Priority 999 puts this receiver ahead of lower-priority receivers of the same actions
		// when the broadcast is ordered.
		lFilter.setPriority(999);
		return lFilter;
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		String lAction = intent.getAction();
		if (lAction != null && (INTENT_PTT_DOWN_BITTIUM.equals(lAction) || INTENT_PTT_UP_BITTIUM.equals(lAction))) {
			if(sInterpreter!=null){
                // In KeyEvent, action 0 is down and 1 is up. For example, a PTTBUTTON_UP broadcast
                // yields action 1 with key code 223, the code every receiver here uses, so the
                // interpreter sees the same key on any device.
                KeyEvent lKeyEvent = new KeyEvent(0, 0, (INTENT_PTT_DOWN_BITTIUM.equals(lAction) ? 0 : 1), 223, 0);
                sInterpreter.onEvent(lKeyEvent);
			}
		}
	}
}
