/*
 * Behaves exactly like WtcMediaCodecRawCopy; only the name it reports differs, since that name
 * comes from its own TAG.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

@SuppressWarnings("unused")
public class WtcMediaCodecPcmPlatform extends WtcMediaCodecRawCopy
{
    private static final String TAG     = WtcLog.TAG(WtcMediaCodecPcmPlatform.class);

    public WtcMediaCodecPcmPlatform()
    {
    }
    
    @SuppressWarnings("RefusedBequest")
    @Override
    public String getName()
    {
        return TAG;
    }
}
