package com.zalvidor.wave.thinclient.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

/**
 * A collection of utility methods to manage our sound pool.
 */
public class WaveSoundPool {
    /**
     * The log cat TAG.
     */
    private static final String TAG = WtcLog.TAG(WaveSoundPool.class);

    /**
     * The application context is necessary to create our MediaPlayer instances.
     */
    private final Context mContext;

    /**
     * The session controller; WaveSoundPool uses it to send the SOUND_COMPLETED message (619).
     */
    private final WaveSessionController mSession;

    /** Object used for cross thread sync locking. */
    private final Object mSyncLock = new Object();

    /** The currently playing MediaPlayer instance that has not completed yet. */
    private MediaPlayer mCurrentPlayer;

    /**
     * A listener notified when an asynchronously playing sound has completed.
     */
    private OnSoundCompleteListener mOnSoundCompleteListener;

    /**
     * A completion listener that raises the sound complete event.
     */
    private final MediaPlayer.OnCompletionListener onMediaPlayerSoundComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer pMediaPlayer) {
            // Fire the mOnSoundCompleteListener, resetting the listener to null so we do not complete the same sound
            // twice.
            raiseOnSoundComplete();
        }
    };

    /**
     * The resId that we last requested.
     */
    private int mLastResID = 0;

    /**
     * @param pContext The application context.
     * @param pSession The WaveSessionController, used to send a message when a sound completes.
     */
    public WaveSoundPool(final Context pContext, final WaveSessionController pSession) {
        mContext = pContext;
        mSession = pSession;
    }

    /**
     * When a sound is played and then completes, the onSoundComplete will be called.
     */
    public static interface OnSoundCompleteListener {
        public void onSoundComplete(final int pResID);
    }

    /**
     * Plays a sound once at full gain. Refer to {@link #playSound(int, boolean, float)}.
     *
     * @param pResID The AUDIO resource ID to play.
     */
    public void playSound(final int pResID) {
        playSound(pResID, false);
    }

    /**
     * Plays a sound at full gain. Refer to {@link #playSound(int, boolean, float)}.
     *
     * @param pResID   The AUDIO resource ID to play.
     * @param pLooping True if the sound should be played as a loop, false otherwise (see {@link
     *                 android.media.MediaPlayer#setLooping(boolean)}). The caller is responsible for calling stop() in
     *                 order to prevent an infinite loop.
     */
    public void playSound(final int pResID, final boolean pLooping) {
        playSound(pResID, pLooping, 100.0f);
    }

    /**
     * Plays a sound, stopping any other sound that is playing.
     *
     * @param pResID    The AUDIO resource ID to play.
     * @param pLooping  True if the sound should be played as a loop, false otherwise (see {@link
     *                  android.media.MediaPlayer#setLooping(boolean)}). The caller is responsible for calling stop() in
     *                  order to prevent an infinite loop.
     * @param pGainAsPercent The audio gain as a percentage, from 0 to 100.
     */
    public void playSound(final int pResID, final boolean pLooping, final float pGainAsPercent) {
        try {
            // All player changes happen under mSyncLock, so stop() on another thread cannot
            // release the player while it is being replaced.
            synchronized (mSyncLock) {
                try {
                    // Stop any playing sound, if necessary.
                    if ((mLastResID != 0) && (mLastResID != pResID)) {
                        // A different sound stops the old one and notifies the listener first. The
                        // same resId that is not playing falls through and restarts from the
                        // beginning.
                        stop(true);
                    } else if ((mLastResID == pResID) && mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
                        // The same sound is already being played; let it continue.
                        return;
                    }

                    // keep track of the last requested resID
                    mLastResID = pResID;

                    // mLastResID is already 0 here, so SOUND_COMPLETED carries 0. Any previous
                    // sound was stopped above, and no player is created.
                    if (pResID == 0) {
                        // Nothing to play; report the sound as completed right away.
                        WtcLog.debug(TAG, "resid == 0; not playing sound; sending SOUND_COMPLETED message with mLastResID="
                                + mLastResID);
                        mSession.sendMessage(Messages.SOUND_COMPLETED, mLastResID, 0, null);
                        return;
                    }

                    // This also releases the old player when the same resId is replayed, because
                    // stop() is skipped in that case.
                    resetMediaPlayer();

                    // Note: MediaPlayer.create returns null on failure. Detect null and bail out, posting the
                    // SOUND_COMPLETED message.
                    MediaPlayer temp = null;
                    try {
                        // Any exception from create is treated the same as a null result below.
                        temp = MediaPlayer.create(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + pResID));
                    }
                    catch (Exception e) {
                        // a failure is handled below as a null player
                    }

                    // Callers waiting on SOUND_COMPLETED still receive it when no player can be
                    // made.
                    if (temp == null) {
                        WtcLog.error(TAG, "MediaPlayer.create(context, " + pResID + ") returned null; not playing sound; sending SOUND_COMPLETED message with mLastResID="
                                + mLastResID);
                        mSession.sendMessage(Messages.SOUND_COMPLETED, mLastResID, 0, null);
                        return;
                    }

                    mCurrentPlayer = temp;

                    // A looping player gets no completion listener, so it never sends
                    // SOUND_COMPLETED itself. Only stop() or another playSound() ends it.
                    if (pLooping) {
                        mCurrentPlayer.setLooping(true);
                    } else {
                        // Restores full gain and sends SOUND_COMPLETED with mLastResID as read
                        // when playback ends. The sound complete listener is not called here; only
                        // stop(true) and onMediaPlayerSoundComplete notify it.
                        mCurrentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(final MediaPlayer pMediaPlayer){
                                final float defaultVolumeGain = calculateGain(100.0f);
                                mCurrentPlayer.setVolume(defaultVolumeGain, defaultVolumeGain);
                                mSession.sendMessage(Messages.SOUND_COMPLETED, mLastResID, 0, null);
                            }
                        });
                    }

                    // Gain is applied just before start() so the requested level holds from the
                    // first sample.
                    mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // stop() or a later playSound() may have cleared the player by the
                            // time this runs. The catch covers a player released after the check.
                            if (mCurrentPlayer != null) {
                                try {
                                    final float adjustedVolumeGain = calculateGain(pGainAsPercent);
                                    mCurrentPlayer.setVolume(adjustedVolumeGain, adjustedVolumeGain);
                                    mCurrentPlayer.start();
                                } catch (IllegalStateException | NullPointerException e) {
                                    WtcLog.error(TAG, e.getMessage());
                                }
                            }
                        }
                    });
                } catch (Exception pEx) {
                    WtcLog.error(TAG, "EXCEPTION: playSound", pEx);
                    // Any setup failure releases the partly built player and notifies the
                    // listener.
                    stop(true);
                }
            }
        } finally {
            // Runs on every path, including the early returns.
            WtcLog.info(TAG, "-playSound(" + pResID + ", " + pLooping + ", " + pGainAsPercent + ")");
        }
    }

    /**
     * Stops any sound and releases the media player.
     *
     * @param pRaiseOnSoundComplete True to notify the sound complete listener, false to drop it without notifying.
     */
    public void stop(final boolean pRaiseOnSoundComplete) {
        WtcLog.info(TAG, "+stop(" + pRaiseOnSoundComplete + ")");
        synchronized (mSyncLock) {
            if (pRaiseOnSoundComplete) {
                // Send the SOUND_COMPLETE event.
                raiseOnSoundComplete();
            } else {
                // Clear the SOUND_COMPLETE event. (raiseOnSoundComplete sets this value to null internally too.)
                mOnSoundCompleteListener = null;
            }

            resetMediaPlayer();
        }
        WtcLog.info(TAG, "-stop(" + pRaiseOnSoundComplete + ")");
    }

    /**
     * Notifies the sound complete listener, if any, and then sets it to null so it is notified only once.
     */
    private void raiseOnSoundComplete() {
        WtcLog.info(TAG, "+raiseOnSoundComplete()");
        synchronized (mSyncLock) {
            // Called while holding mSyncLock, then cleared, so each listener is notified at most
            // once.
            if (mOnSoundCompleteListener != null) {
                WtcLog.info(TAG, "raiseOnSoundComplete: +mOnSoundCompleteListener.onSoundComplete()");
                mOnSoundCompleteListener.onSoundComplete(mLastResID);
                WtcLog.info(TAG, "raiseOnSoundComplete: -mOnSoundCompleteListener.onSoundComplete()");

                mOnSoundCompleteListener = null;
            } else {
                WtcLog.info(TAG, "raiseOnSoundComplete: mOnSoundCompleteListener == null; // ignoring");
            }
        }
        WtcLog.info(TAG, "-raiseOnSoundComplete()");
    }

    /**
     * Resets the media player and releases any internally held resources.
     */
    private void resetMediaPlayer() {
        // Does nothing when no player exists, so repeated stop() calls only reset the listener.
        // Nulling last makes later checks see no player.
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
            mCurrentPlayer.reset();
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
    }

    /**
     * Convert gain as percentage to a real number.
     *
     * @param pGainPercent The gain percent that we will calculate our gain from.
     *
     * @return The calculated gain.
     */
    private float calculateGain(final float pGainPercent) {
        // 0% gives log(100)/log(100) = 1, so the gain is 0.0. 50% gives about 0.849, so the gain
        // is about 0.15. 99% gives log(1) = 0, so the gain is 1.0. 100% or more is full gain.
        if (pGainPercent >= 100.0f) {
            return 1.0f;
        }
        final float calculatedGain = (float) (Math.log(100.0f - pGainPercent) / Math.log(100.0));

        // Flip the logarithmic value so that a higher percentage gives a higher volume.
        return 1.0f - calculatedGain;
    }
}
