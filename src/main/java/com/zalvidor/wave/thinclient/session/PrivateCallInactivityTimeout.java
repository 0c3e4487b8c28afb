/*
 * Schedules and cancels a delayed hang-up message for a private call on the given handler.
 * startInactivityTimeout posts MSG_HANG_UP_PRIVATE_CALL after 15000 ms, replacing any one still
 * pending, and cancelInactivityTimeout removes it; the hang-up itself happens wherever the handler
 * processes that message.
 */
package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * This class deals with the timer for the 
 * private call inactivity timeout
 */

public class PrivateCallInactivityTimeout 
{

    //------------------------------------------------------------------------------------
    // CONSTANTS
    //------------------------------------------------------------------------------------
    private  final static String TAG = WtcLog.TAG(PrivateCallInactivityTimeout.class);
    
    private  WaveSessionController                  mSession;
    private  final WtcWeakReferenceHandler<PushToTalkManager> mHandler;
    
    /**
     * Inactivity delay before the hang-up message fires, 15000 ms or 15 seconds.
     */
    public static final int                         PRIVATE_CALL_INACTIVITY_HANG_UP_TIME_MS      = 15000;

    public PrivateCallInactivityTimeout(WaveSessionController session, WtcWeakReferenceHandler<PushToTalkManager> handler)
    {
        // Only the handler is checked; the session may be null.
        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }
        mHandler = handler;
        mSession = session;
    }
    
    
    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------
    public void startInactivityTimeout()
    {
        // Removing first makes each call restart the countdown instead of queueing a second
        // hang-up; e.g. calls at 0 s and 10 s leave a single message due at 25 s.
        mHandler.removeMessages(WaveSessionController.Messages.MSG_HANG_UP_PRIVATE_CALL);
        mHandler.sendEmptyMessageDelayed(WaveSessionController.Messages.MSG_HANG_UP_PRIVATE_CALL, PRIVATE_CALL_INACTIVITY_HANG_UP_TIME_MS);
    }
    
    
    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------
    public void cancelInactivityTimeout()
    {
        // Has no effect when no hang-up message is pending.
        mHandler.removeMessages(WaveSessionController.Messages.MSG_HANG_UP_PRIVATE_CALL);
    }
}
