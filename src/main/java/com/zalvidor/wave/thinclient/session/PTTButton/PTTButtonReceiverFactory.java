/*
 * Picks a PTT receiver for the device from Build.MANUFACTURER and Build.MODEL, then registers it
 * with an activity and later unregisters it. The chosen receiver is held in one static field, so
 * the factory manages a single receiver at a time. Registration creates the receiver on first use,
 * and a successful unregistration clears it so the next registration builds a fresh one. Any
 * device whose manufacturer or model is not matched falls back to the generic receiver.
 */
package com.zalvidor.wave.thinclient.session.PTTButton;

import android.app.Activity;
import android.os.Build;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.ButtonEventInterpreter;

public class PTTButtonReceiverFactory {
	private final static String TAG = WtcLog.TAG(PTTButtonReceiverFactory.class);
	private static PTTButtonReceiver mPttButtonReceiver;

  /**
   * Manufacturer comparisons are exact and case-sensitive. Model matching is exact too, except for
   * three models in the second branch, which ignore case. An unlisted model of a known
   * manufacturer logs an error and still ends up with the generic receiver.
   */
  private static PTTButtonReceiver createPTTButtonReceiver(Activity context, ButtonEventInterpreter.ButtonInterpreterCallbacks callbacks) {
    PTTButtonReceiver pttButtonReceiver = null;
    WtcLog.info(TAG, "createPTTButtonReceiver()");


    // MANUFACTURER == "Sonimtech"
    if (Build.MANUFACTURER.equals("Sonimtech")) {
			if (Build.MODEL.equals("XP7700") || Build.MODEL.equals("XP6700")
					|| Build.MODEL.equals("XP5700") || Build.MODEL.equals("Smart-Ex 01")) { 
				pttButtonReceiver = new PTTButtonReceiverSonim(callbacks);
				WtcLog.info(TAG, "Sonimtech");
        // else not supported
      } else {
        WtcLog.error(TAG, "Unsupported Sonimtech");
      }
      // MANUFACTURER == "galmerio"
    } else if (Build.MANUFACTURER.equals("galmerio")) {
      if (Build.MODEL.equals("E6782") || Build.MODEL.equalsIgnoreCase("E6715") || Build.MODEL.equalsIgnoreCase("GALMERIO-E6790") || Build.MODEL.equalsIgnoreCase("E6790TM")) {
        pttButtonReceiver = new PTTButtonReceiverGalmerio(context,callbacks);
			WtcLog.info(TAG, "Galmerio");
      }
      // else not supported
      else {
        WtcLog.error(TAG, "Unsupported galmerio");
      }
    } else if (Build.MANUFACTURER.equals("Bittium")) {
      if (Build.MODEL.equals("Bittium Tough Mobile")) {
        pttButtonReceiver = new PTTButtonReceiverBittium(callbacks);
        WtcLog.info(TAG, "Bittium");
      } else {
        WtcLog.error(TAG, "Unsupported Bittium");
      }
    }

    // For example, a device from an unknown manufacturer skips every branch and arrives here with
    // null.
    if (pttButtonReceiver == null) {
      pttButtonReceiver = new PTTButtonReceiverGeneric(callbacks);
      WtcLog.info(TAG, "Generic");
    }

    return pttButtonReceiver;
  }


	public static void registerHardPTTReceiver(Activity context, ButtonEventInterpreter.ButtonInterpreterCallbacks callbacks){
		WtcLog.info(TAG, "registerHardPTTReceivers()");

		// An existing receiver is reused rather than rebuilt, so callbacks passed on a later call
		// do not reach any constructor until unregisterHardPTTReceiver clears the field.
		if(mPttButtonReceiver == null)
		if((mPttButtonReceiver = PTTButtonReceiverFactory.createPTTButtonReceiver(context,callbacks))==null){
			return;
		}

		if (mPttButtonReceiver!=null && context!=null) {
			// The filter comes from the chosen subclass, so only that device's PTT actions are
			// delivered.
			context.registerReceiver(mPttButtonReceiver, mPttButtonReceiver.getFilter());	
		}
	}
	
	public static void unregisterHardPTTReceiver(Activity context){
		WtcLog.info(TAG, "unregisterHardPTTReceivers()");
		try {
			// Nothing happens when no receiver is held or the context is null; the field is
			// cleared only after the unregister call returns normally.
			if (mPttButtonReceiver!=null && context!=null) {
				context.unregisterReceiver(mPttButtonReceiver);
				mPttButtonReceiver = null;
				WtcLog.info(TAG, "    unregistered");				
			}
		} catch (IllegalArgumentException e) {

			// Android throws IllegalArgumentException when the receiver is not registered with
			// this context; the error is logged and the field keeps its value.
			WtcLog.error(TAG, "Exception = " + e);
		}
	}
}
