/*
 * Fallback receiver for devices the factory does not recognise. It listens for the two generic PTT
 * down and up actions and turns each into a key event with a fixed key code for the shared
 * interpreter. The interpreter's press and release callbacks then return through the base class to
 * the shared listener.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.GenericPTTButtonEventInterpreter;

public class PTTButtonReceiverGeneric extends PTTButtonReceiver {
	private final static String TAG = WtcLog.TAG(PTTButtonReceiverGeneric.class);

	/*
	 *  These are two static string constants for intents that can be captured
	 */
	private static final String INTENT_PTT_DOWN = "android.intent.action.ACTION_PTT_BUTTON_DOWN";
	private static final String INTENT_PTT_UP = "android.intent.action.ACTION_PTT_BUTTON_UP";
	
	public PTTButtonReceiverGeneric() {
		super();
        // This is the same guard as in the base constructor, which has already run; the first
        // constructor to find the field null creates the interpreter.
        if(sInterpreter == null)
            sInterpreter = new GenericPTTButtonEventInterpreter(this);
	}
	
	public PTTButtonReceiverGeneric(ButtonEventInterpreter.ButtonInterpreterCallbacks aCallbacks){
		this();
		sListener = aCallbacks;
	}
	
	/**
	 * Supplies the intent filter for the generic PTT button intents
	 */
	public IntentFilter getFilter() {
		IntentFilter lFilter = new IntentFilter();
		lFilter.addAction(INTENT_PTT_DOWN);
		lFilter.addAction(INTENT_PTT_UP);
		// Priority 999 places this receiver ahead of lower-priority receivers in ordered
		// broadcasts.
		lFilter.setPriority(999);
		return lFilter;
	}	
	
	/**
	 * Handles events from the hard PTT
	 * 
	 * @param context
	 * @param intent
	 */
	public void onReceive(Context context, Intent intent) {
		String lAction = intent.getAction();
		// Null and unrelated actions are ignored.
		if (lAction != null && (INTENT_PTT_DOWN.equals(lAction) || INTENT_PTT_UP.equals(lAction))) {
			if(sInterpreter!=null){
                // The DOWN action becomes KeyEvent action 0, and the only other accepted action,
                // UP, becomes action 1.
                KeyEvent lKeyEvent = new KeyEvent(0, 0, (INTENT_PTT_DOWN.equals(lAction) ? 0 : 1), 223, 0);
                sInterpreter.onEvent(lKeyEvent);
			}
		}
	}
}
