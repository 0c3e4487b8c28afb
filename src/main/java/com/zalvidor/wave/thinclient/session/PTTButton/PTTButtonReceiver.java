/*
 * Forms the base for hardware push-to-talk receivers. Subclasses turn broadcasts into key events
 * and pass them to one shared interpreter. The interpreter calls back onButtonPress or
 * onButtonRelease here, and those forward to one shared listener. Both the interpreter and the
 * listener are static, so every instance and subclass shares them, and the last constructor given
 * callbacks replaces the listener for all of them. On its own this class listens for nothing and
 * handles no broadcast.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.GenericPTTButtonEventInterpreter;

public class PTTButtonReceiver extends BroadcastReceiver implements ButtonEventInterpreter.ButtonInterpreterCallbacks{
	private final static String TAG = WtcLog.TAG(PTTButtonReceiver.class);
	/**
	 * Static, so it holds whatever the most recent constructor with callbacks set; while null,
	 * press and release callbacks are dropped.
	 */
	public static ButtonEventInterpreter.ButtonInterpreterCallbacks sListener;
	public static ButtonEventInterpreter sInterpreter;

	/**
	 * This class intercepts PTT button presses and sends normal KeyEvents to
     * the app callbacks
	 */
	
	public PTTButtonReceiver(){
        // Only the first receiver built while this is null creates the interpreter, handing it
        // that instance; later instances of any subclass reuse it.
        if(sInterpreter == null)
            sInterpreter = new GenericPTTButtonEventInterpreter(this);
	}
	public PTTButtonReceiver(ButtonEventInterpreter.ButtonInterpreterCallbacks aCallbacks){
		this();
		sListener = aCallbacks; 
	}
	
	public IntentFilter getFilter(){
		// An empty filter, so registering this base class matches no broadcasts.
		return new IntentFilter();
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		// do nothing
	}

    @Override
    public void onButtonPress(int aKeyCode) {
		// The press is forwarded to the static listener, not to any per-instance one, so every
		// receiver reports to the same place.
		if(sListener!=null)
			sListener.onButtonPress(aKeyCode);
    }

    @Override
    public void onButtonRelease(int aKeyCode) {
		if(sListener!=null)
			sListener.onButtonRelease(aKeyCode);
    }

    @Override
    public void onIgnore(int aKeyCode) {
        // ignore
    }
}
