/*
 * Listens for this device family's PTT down and up broadcast actions, using the same priority-999
 * filter as the other receivers. Each action becomes a key event with a fixed key code for the
 * shared interpreter, which reports press and release back through the base class to the shared
 * listener.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.SonimPTTButtonEventInterpreter;

public class PTTButtonReceiverSonim extends PTTButtonReceiver {
	private final static String TAG = WtcLog.TAG(PTTButtonReceiverSonim.class);

	private static final String INTENT_PTT_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
	private static final String INTENT_PTT_UP = "com.sonim.intent.action.PTT_KEY_UP";
	
	public PTTButtonReceiverSonim(){
		super();
        // The interpreter is static, so whichever constructor first finds it null decides its type
        // for every receiver.
        if(sInterpreter == null)
            sInterpreter = new SonimPTTButtonEventInterpreter(this);
	}
	public PTTButtonReceiverSonim(ButtonEventInterpreter.ButtonInterpreterCallbacks aCallbacks){
		this();
        sListener = aCallbacks;
	}
	
	public IntentFilter getFilter() {
		IntentFilter lFilter = new IntentFilter();
		lFilter.addAction(INTENT_PTT_DOWN);
		lFilter.addAction(INTENT_PTT_UP);
		lFilter.setPriority(999);
		return lFilter;
	}	
	
	public void onReceive(Context context, Intent intent) {
		String lAction = intent.getAction();
		// Null and unrelated actions are ignored.
		if (lAction != null && (INTENT_PTT_DOWN.equals(lAction) || INTENT_PTT_UP.equals(lAction))) {
			if(sInterpreter!=null){
                // For example, PTT_KEY_DOWN yields action 0 and PTT_KEY_UP yields action 1, both
                // with key code 223.
                KeyEvent lKeyEvent = new KeyEvent(0, 0, (INTENT_PTT_DOWN.equals(lAction) ? 0 : 1), 223, 0);
                sInterpreter.onEvent(lKeyEvent);
			}
		}
	}
}
