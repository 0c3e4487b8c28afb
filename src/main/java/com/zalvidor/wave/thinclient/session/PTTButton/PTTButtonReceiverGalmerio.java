/*
 * Handles this device family's PTT broadcasts, which carry the real key event as an extra. Only
 * its down or up action is copied into a key event with a fixed key code, which goes to the shared
 * interpreter. For two specific models, the constructor also asks the device-management policy
 * manager to assign the calling activity's component and package as the PTT app for the third
 * action. Press and release then return through the base class callbacks to the shared listener.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galmerio.mdm.MdmPolicyManager;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;
import com.zalvidor.wave.thinclient.session.GenericPTTButtonEventInterpreter;

public class PTTButtonReceiverGalmerio extends PTTButtonReceiver {
	private final static String TAG = WtcLog.TAG(PTTButtonReceiverGalmerio.class);

	public PTTButtonReceiverGalmerio() {
		super();
        if(sInterpreter == null)
            sInterpreter = new GenericPTTButtonEventInterpreter(this);
	}
	
    private boolean isGalmerioDuraforceXD(){
        // This match is case-sensitive while the factory accepts these two models ignoring case,
        // so a differently cased model name gets this receiver without the PTT app assignment.
        return Build.MODEL.equals("GALMERIO-E6790") || Build.MODEL.equals("E6790TM");
    }
    
    /**
     * Takes an Activity rather than a plain Context because the assignment needs its component
     * name.
     */
    public PTTButtonReceiverGalmerio(Activity context, ButtonEventInterpreter.ButtonInterpreterCallbacks aCallbacks){
		this();
        sListener = aCallbacks;
        if(isGalmerioDuraforceXD())
            try {
                // Assign this app as the PTT app on the DURAforce XD
                MdmPolicyManager lMdmPolicyManager = new MdmPolicyManager();
                ComponentName lComponentName = context.getComponentName();
                String lPackageName = context.getPackageName();
                lMdmPolicyManager.setAssignePttApp(lComponentName, lPackageName ,INTENT_PTT_DURAFORCEXD);
            } catch ( SecurityException e){
                e.printStackTrace();
            } catch ( NoSuchMethodError e){
                e.printStackTrace();
            }
    }
    
	/*
	 * On these intents, the press / release value is on Intent.EXTRA_KEY_EVENT.getAction().
	 */
	private static final String INTENT_PTT_TORQUE = "com.galmerio.android.intent.action.PHONE_PTT_KEY";
	private static final String INTENT_PTT_BRIGADIER = "com.kodiak.intent.action.PTT_BUTTON";
	private static final String INTENT_PTT_DURAFORCEXD = "com.galmerio.DURA.android.intent.action.PTT_BUTTON";
	
	/**
	 * Supplies the intent filter for the Galmerio PTT button intents
	 */
	public IntentFilter getFilter() {
		IntentFilter lFilter = new IntentFilter();
		lFilter.addAction(INTENT_PTT_TORQUE);
		lFilter.addAction(INTENT_PTT_BRIGADIER);
		lFilter.addAction(INTENT_PTT_DURAFORCEXD);
		// Priority 999 orders this receiver ahead of lower-priority receivers of these actions in
		// ordered broadcasts.
		lFilter.setPriority(999);
		return lFilter;
	}	
	
	/**
	 * Handles events from the hard PTT
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String lAction = intent.getAction();
		
		if((lAction != null && INTENT_PTT_TORQUE.equals(lAction)) || 
		   INTENT_PTT_BRIGADIER.equals(lAction) ||
		   INTENT_PTT_DURAFORCEXD.equals(lAction)){

            Bundle lExtras = intent.getExtras();
            
            // Intents with no extras, or with no EXTRA_KEY_EVENT extra, are ignored.
            if(sInterpreter!=null && lExtras!=null){
                Object lKeyEventExtra = lExtras.get(Intent.EXTRA_KEY_EVENT);
                if(lKeyEventExtra!=null){
                    KeyEvent lSrcKeyEvent = (KeyEvent)lKeyEventExtra;
				    // Convert it to a normalized KeyEvent.
                    KeyEvent lKeyEvent = new KeyEvent(0, 0, lSrcKeyEvent.getAction(), 223, 0);
                    sInterpreter.onEvent(lKeyEvent);
                }
            }
		}
	}
}
