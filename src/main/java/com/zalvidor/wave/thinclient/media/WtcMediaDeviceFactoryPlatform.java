/*
 * Maps codec ids to codec instances, starting with id 10 at construction.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;

public class WtcMediaDeviceFactoryPlatform extends WtcMediaDeviceFactory
{

    public WtcMediaDeviceFactoryPlatform(WSDKPreferences preferences)
    {
        super((byte) 10, preferences);
    }

    @Override
    public void setAudioCodec(byte audioCodecId) throws IllegalArgumentException
    {
        // Id 1 gives WtcMediaCodecPcmPlatform and id 10 gives WtcMediaCodecGSMPlatform. Any other
        // id throws before either field is touched, so the current codec and id stay in place.
        switch (audioCodecId)
        {
            case 1:
                mAudioCodec = new WtcMediaCodecPcmPlatform();
                break;
            case 10:
                mAudioCodec = new WtcMediaCodecGSMPlatform();
                break;
            default:
                throw new IllegalArgumentException("Unsupported codec: " + audioCodecId);
        }

        mAudioCodecId = audioCodecId;
    }

}
