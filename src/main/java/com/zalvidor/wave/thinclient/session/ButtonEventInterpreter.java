/*
 * Turns Android key events into press and release callbacks: onEvent sends key-down to buttonDown
 * and key-up to buttonUp, and by default those forward straight to the listener through
 * doHeadsetPress and doHeadsetRelease. Subclasses change the behavior by overriding these four
 * hooks; the listener is fixed at construction.
 */
package com.zalvidor.wave.thinclient.session;

import android.view.KeyEvent;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public abstract class ButtonEventInterpreter
{
    private static final String                 TAG = WtcLog.TAG(ButtonEventInterpreter.class);

    protected final ButtonInterpreterCallbacks  mEventListener;

    public ButtonEventInterpreter(ButtonInterpreterCallbacks eventListener)
    {
        // The listener is required so the hooks can call it without null checks.
        if (eventListener == null)
        {
            throw new IllegalArgumentException("eventListener cannot be null");
        }
        mEventListener = eventListener;
    }

    public void onEvent(KeyEvent event)
    {
        // A null event is ignored without logging.
        if (event != null)
        {
            WtcLog.verbose(TAG, "onEvent: keyCode=" + event.getKeyCode());

            final int action = event.getAction();
            final int keyCode = event.getKeyCode();

            // Only down and up actions are handled; any other action is dropped.
            switch (action)
            {
            case KeyEvent.ACTION_DOWN: buttonDown(keyCode); break;
            // Key-up always passes true for startTimer; the base buttonUp ignores the flag,
            // leaving it to subclasses.
            case KeyEvent.ACTION_UP  :   buttonUp(keyCode, true); break;
            default                  : break;
            }
        }
    }

    protected void doHeadsetPress(int keyCode)
    {
        mEventListener.onButtonPress(keyCode);
    }

    protected void doHeadsetRelease(int keyCode)
    {
        mEventListener.onButtonRelease(keyCode);
    }

    protected void buttonDown(int keyCode)
    {
        doHeadsetPress(keyCode);
    }

    protected void buttonUp(int keyCode, boolean startTimer)
    {
        doHeadsetRelease(keyCode);
    }

    //----------------------------------------------------------------------------------------
    public interface ButtonInterpreterCallbacks
    {
        public void onButtonRelease(int keyCode);
        public void onButtonPress(int keyCode);
        /**
         * onIgnore is part of the callback contract but is not invoked by this base class.
         */
        public void onIgnore(int keyCode);
    }
}
