/*
 * Adds nothing to the base interpreter, so each key-down is reported as a press and each key-up as
 * a release.
 */
package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class SonimPTTButtonEventInterpreter extends ButtonEventInterpreter
{
    @SuppressWarnings("unused")
    private static final String TAG = WtcLog.TAG(SonimPTTButtonEventInterpreter.class);

    public SonimPTTButtonEventInterpreter(ButtonInterpreterCallbacks eventListener)
    {
        super(eventListener);
    }
}
