/*
 * Attaches platform audio effects to audio sessions: automatic gain control, echo cancellation and
 * noise suppression on a recording's session, and a loudness enhancer on an output session with
 * its gain read from preferences. Each enable method checks the OS version and the effect's
 * availability before creating it, then keeps the created object in a field. The matching release
 * method checks that field before releasing. The microphone effects bind to an AudioRecord's
 * session id, so the recorder must exist first; AudioRecorder enables them right after creating
 * its recorder and releases them along with it.
 */
package com.zalvidor.wave.thinclient.media;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WaveAudioEffects {
    private static final String TAG = WtcLog.TAG(WaveAudioEffects.class);

    private LoudnessEnhancer mLoudnessEnhancer; // support dependent on device
    private NoiseSuppressor mNoiseSuppressor; // support dependent on device
    private AcousticEchoCanceler mAcousticEchoCanceler; // support dependent on device
    private AutomaticGainControl mAutomaticGainControl; // support dependent on device
    
    /**
     * Source of the loudness enhancer's target gain; the constructor requires it to be non-null.
     */
    private WSDKPreferences mPreferences;
    
    public WaveAudioEffects(WSDKPreferences preferences) {
        if(preferences == null) {
            throw new IllegalArgumentException("preferences cannot be null");
        }
        
        mPreferences = preferences;
        mLoudnessEnhancer = null;
        mNoiseSuppressor = null;
        mAcousticEchoCanceler = null;
        mAutomaticGainControl = null;
    }

    // Boosts the gain of the given audio session to the configured gain level
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableLoudnessEnhancer(int speakerSink) {
        
        // The SDK_INT test is what guards older systems at runtime, since @TargetApi only silences
        // lint. The platform reads the target gain in millibels, so a preference of 600 raises the
        // level by 6 dB.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            doesDeviceSupportLoudnessEnhancer()
        ) {
            int audioGainLevel = mPreferences.getAudioGainLevel();
            mLoudnessEnhancer = new LoudnessEnhancer(speakerSink);
            mLoudnessEnhancer.setTargetGain(audioGainLevel);
            mLoudnessEnhancer.setEnabled(true);
            WtcLog.debug(TAG, "LoudnessEnhancer enabled (gain = " + audioGainLevel + ")");
        }
    }
    
    // Checks whether the device offers a loudness enhancer effect
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean doesDeviceSupportLoudnessEnhancer() {
        
        boolean hasLoudnessEnhancer = false;
        AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
        
        // Stops at the first descriptor whose type matches; an empty effect list yields false.
        for(int i = 0; i < effects.length; i++) {
            if (effects[i].type.equals(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER)) {
                hasLoudnessEnhancer = true;
                break;
            }
        }
        
        return hasLoudnessEnhancer;
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void releaseLoudnessEnhancer() {
        if(mLoudnessEnhancer != null) {
            mLoudnessEnhancer.release();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void releaseNoiseSuppressor() {
        
        // The version test comes first, so isAvailable(), itself a newer API, is never reached on
        // older systems.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && doesCurrentlyHaveNoiseSuppressorAvailableAndOn()) {
            mNoiseSuppressor.release();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableNoiseSuppressor(AudioRecord record) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
            NoiseSuppressor.isAvailable()
        ) {
            // create returns null when the effect cannot be made for this session, so it is
            // enabled only when not null.
            mNoiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
            if (mNoiseSuppressor != null) {
                mNoiseSuppressor.setEnabled(true);
                WtcLog.debug(TAG, "NoiseSuppressor enabled");
            }
        }
    }

    /**
     * Null when no enhancer was created on this device or OS version.
     */
    protected LoudnessEnhancer getLoudnessEnhancer() {
        return mLoudnessEnhancer;
    }
    
    /**
     * Null when no suppressor was created.
     */
    protected NoiseSuppressor getNoiseSuppressor() {
        return mNoiseSuppressor;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean doesCurrentlyHaveNoiseSuppressorAvailableAndOn() {
        return NoiseSuppressor.isAvailable() && mNoiseSuppressor != null;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableAutomaticGainControl(AudioRecord record) {
        // AutomaticGainControl dynamically adjusts the microphone input level
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
            AutomaticGainControl.isAvailable()
        ) {
            mAutomaticGainControl = AutomaticGainControl.create(record.getAudioSessionId());
            if (mAutomaticGainControl != null) {
                mAutomaticGainControl.setEnabled(true);
                WtcLog.debug(TAG, "AutomaticGainControl enabled");
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean doesCurrentlyHaveAutomaticGainControlAvailableAndOn() {
        return AutomaticGainControl.isAvailable() && mAutomaticGainControl != null;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void releaseAutomaticGainControl() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && doesCurrentlyHaveAutomaticGainControlAvailableAndOn()) {
            mAutomaticGainControl.release();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void releaseAcousticEchoCanceler() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && doesCurrentlyHaveAcousticEchoCancelerAvailableAndOn()) {
            mAcousticEchoCanceler.release();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableAcousticEchoCanceler(AudioRecord record) {
        // AcousticEchoCanceler removes the speaker echo from the microphone input
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
            AcousticEchoCanceler.isAvailable()
        ) {
            mAcousticEchoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
            if (mAcousticEchoCanceler != null) {
                mAcousticEchoCanceler.setEnabled(true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean doesCurrentlyHaveAcousticEchoCancelerAvailableAndOn() {
        return AcousticEchoCanceler.isAvailable() && mAcousticEchoCanceler != null;
    }
    
    public void enableMicrophoneEffects(AudioRecord record) {
        
        // Devices whose model starts with one given prefix get no microphone effects; others try
        // all three, each only where available.
        if (!android.os.Build.MODEL.startsWith("LEX L10")) {
            enableAutomaticGainControl(record);
            enableAcousticEchoCanceler(record);
            enableNoiseSuppressor(record);
        }
    }
    
    /**
     * Each release step checks for a created object, so this may run even when enabling created
     * none.
     */
    public void releaseMicrophoneEffects() {
        
        releaseAcousticEchoCanceler();
        releaseAutomaticGainControl();
        releaseNoiseSuppressor();
    }
    
    /**
     * Takes the session id of the output the enhancer should boost; the loudness enhancer is the
     * only speaker effect.
     */
    public void enableSpeakerEffects(int audioSessionId) {
        enableLoudnessEnhancer(audioSessionId);
    }
    
    public void releaseSpeakerEffects() {
        releaseLoudnessEnhancer();
    }
}
