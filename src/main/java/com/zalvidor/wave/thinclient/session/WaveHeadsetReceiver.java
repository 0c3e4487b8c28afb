/*
 * Turns headset media-button events into press and release callbacks by owning an Android
 * MediaSession whose callback acts on intents in pairs. startListeningForEvents creates and
 * activates the session; stopListeningForEvents releases it and resets the shared pairing flags
 * and timestamp. The second intent of each pair picks press or release from the pressed flag and
 * the time since the previous decision. onButtonPress, onButtonRelease and onIgnore then forward
 * to the listener only when it is non-null.
 */
package com.zalvidor.wave.thinclient.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

@TargetApi(21)
public class WaveHeadsetReceiver implements ButtonEventInterpreter.ButtonInterpreterCallbacks {

    public static final String TAG = WaveHeadsetReceiver.class.getSimpleName();

    /**
     * Receives the forwarded callbacks; it may be null, so every forward checks it first.
     */
    WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks sListener;

    private Context mContext;

    private MediaSession session;

    private boolean foundFirstEvent = false;
    private boolean isPressedDown = false;

    /**
     * Wall-clock millis of the last press-or-release decision; -1 means none yet, so the 850 ms
     * window cannot apply to the first pair.
     */
    private long lastPlayPauseEvent = -1;



    public WaveHeadsetReceiver(Context context, WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener) {
        sListener = listener;
        mContext = context;
    }

    public void startListeningForEvents() {

        session = new MediaSession(mContext, "WaveHeadsetReceiverMediaSession");

        MediaButtonIntentReceiver mediaButtonIntentReceiver = new MediaButtonIntentReceiver();
        session.setCallback(mediaButtonIntentReceiver);
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        session.setActive(true);

        // Advertises play/pause in a playing state so the system treats this active session as a
        // target for media buttons.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                .build();
        session.setPlaybackState(state);


    }

    /**
     * Clears the callback, releases the session and resets the pairing and timing state, so the
     * next start begins again at the first event of a pair.
     */
    public void stopListeningForEvents() {
        if(session != null) {
            session.setCallback(null);
            session.release();
        }
        lastPlayPauseEvent = -1;
        isPressedDown = false;
        foundFirstEvent = false;
    }



    @Override
    public void onButtonPress(int keyCode) {
        // Only KEYCODE_HEADSETHOOK is forwarded; press callbacks with other key codes are dropped.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if(sListener != null) {
                    sListener.onButtonPress(keyCode);
                }
                break;
        }
    }

    @Override
    public void onButtonRelease(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if(sListener != null) {
                    sListener.onButtonRelease(keyCode);
                }
                break;
        }
    }

    @Override
    public void onIgnore(int keyCode) {
        if(sListener != null) {
            sListener.onError(keyCode);
        }
    }


    class MediaButtonIntentReceiver extends MediaSession.Callback {



        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {


            if (mediaButtonIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && mediaButtonIntent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);


                // Only every second intent is acted on: the first of a pair just sets the flag,
                // and the key event action of neither intent is examined.
                if(!foundFirstEvent)
                {
                    foundFirstEvent = true;
                }
                else {

                    // Example: a pair ending at t=0 gives a press, since there is no prior time
                    // and nothing is pressed; a pair at t=2000 gives a release because
                    // isPressedDown is true; a pair at t=2500 is 500 ms after the last decision,
                    // so it is also a release.
                    Log.i(TAG, "" + (System.currentTimeMillis() - lastPlayPauseEvent));

                    // A second event shortly after the previous one, or while pressed, counts as a release
                    if ((lastPlayPauseEvent != -1 && System.currentTimeMillis() - lastPlayPauseEvent < 850) || isPressedDown) {
                        isPressedDown = false;


                        Log.i(TAG, "Released up " + System.currentTimeMillis());
                        onButtonRelease(keyEvent.getKeyCode());
                    } else {
                        isPressedDown = true;
                        Log.i(TAG, "Pressing down " + System.currentTimeMillis());
                        onButtonPress(keyEvent.getKeyCode());
                    }

                    // Resets the pairing and stamps the time, so the next decision measures from
                    // this one.
                    foundFirstEvent = false;
                    lastPlayPauseEvent = System.currentTimeMillis();
                }


            }
            // Every intent, acted on or not, still goes to the default callback handling, whose
            // result is returned.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }
}
