/*
 * Holds the codec that a subclass's setAudioCodec selects, along with its numeric id. It builds
 * microphone and speaker devices from that codec and the stored preferences.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;

public abstract class WtcMediaDeviceFactory
{
    protected WtcMediaCodec mAudioCodec;                 // current audio codec
    protected byte          mAudioCodecId;

    private WSDKPreferences mPreferences;

    public WtcMediaDeviceFactory(byte audioCodecId, WSDKPreferences preferences) throws IllegalArgumentException
    {
        // Runs the subclass override before mPreferences is set; an unsupported id throws out of
        // this constructor.
        setAudioCodec(audioCodecId);
        mPreferences = preferences;
    }

    public abstract void setAudioCodec(byte audioCodecId) throws IllegalArgumentException;

    public byte getAudioCodec()
    {
        return mAudioCodecId;
    }

    public WtcMediaDeviceMicrophonePlatform createMicrophone()
    {
        // Each call builds a new device, handed the same codec object that createSpeaker passes.
        return new WtcMediaDeviceMicrophonePlatform(mAudioCodec, mPreferences);
    }

    public WtcMediaDeviceSpeakerPlatform createSpeaker()
    {
        return new WtcMediaDeviceSpeakerPlatform(mAudioCodec, mPreferences);
    }

}
