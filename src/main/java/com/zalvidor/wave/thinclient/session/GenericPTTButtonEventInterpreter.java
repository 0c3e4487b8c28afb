/*
 * Uses the base interpreter unchanged: every key-down becomes a press callback and every key-up a
 * release callback.
 */
package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class GenericPTTButtonEventInterpreter extends ButtonEventInterpreter
{
    @SuppressWarnings("unused")
    private static final String TAG = WtcLog.TAG(GenericPTTButtonEventInterpreter.class);

    public GenericPTTButtonEventInterpreter(ButtonInterpreterCallbacks eventListener)
    {
        super(eventListener);
    }
}
