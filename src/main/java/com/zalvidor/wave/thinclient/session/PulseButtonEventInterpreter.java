package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each key down toggles: the first down presses and the next down releases. Key ups are ignored.
 */
public class PulseButtonEventInterpreter extends ButtonEventInterpreter
{
    private static final String TAG = WtcLog.TAG(PulseButtonEventInterpreter.class);

    // delay before re-enabling button presses
    private final long ENABLE_DELAY_MS = 750;

    // flag to ignore inputs for short time after a button is pressed then released
    private boolean mIgnoringInput = true;
    private TimerTask mTimerTask;
    private Timer mTimer;
    public final Object mSyncIgnore;

    private boolean mPressed = false;  // Don't start with it pressed

    public PulseButtonEventInterpreter(ButtonInterpreterCallbacks eventListener)
    {
        super(eventListener);

        // Clears the ignore flag set by the field initializer, so the very first press is
        // accepted.
        mIgnoringInput = false;

        // sync object between the button up/down and disable timer
        mSyncIgnore = new Object();
    }

    private void doIgnoreTimer()
    {
        // Cancelling the old task and timer leaves only one pending re-enable and ends the
        // previous Timer's thread.
        synchronized (mSyncIgnore) {
            if (mTimerTask != null) mTimerTask.cancel();
            if (mTimer != null) mTimer.cancel();

            mIgnoringInput = true;

            // create a task to release the ignore flag
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (mSyncIgnore) {
                        mIgnoringInput = false;
                    }
                }
            };
            // schedule the timer
            mTimer = new Timer();
            // Input stays ignored for 750 ms after each release.
            mTimer.schedule(mTimerTask, ENABLE_DELAY_MS);
        }
    }

    @Override
    protected void doHeadsetPress(int keyCode)
    {
        mPressed = true;
        super.doHeadsetPress(keyCode);
    }

    @Override
    protected void doHeadsetRelease(int keyCode)
    {
        mPressed = false;
        super.doHeadsetRelease(keyCode);

        doIgnoreTimer();
    }

    @Override
    protected void buttonDown(int keyCode)
    {
        // Callbacks run while this lock is held. doHeadsetRelease re-enters mSyncIgnore through
        // doIgnoreTimer, which Java's reentrant monitors allow.
        synchronized (mSyncIgnore)
        {
            // A down during the quiet period does not toggle. It restarts the 750 ms window, so
            // repeated downs keep extending it.
            if (!mIgnoringInput) // not ignoring yet
            {
                if (mPressed == false)
                {
                    doHeadsetPress(keyCode);
                }
                else
                {
                    doHeadsetRelease(keyCode);
                }
            }
            else
            {
                // Reset the timer
                doIgnoreTimer();
            }
        }
    }

    /**
     * Release comes from the next key down, never from key up.
     */
    @Override
    protected void buttonUp(int keyCode, boolean startTimer)
    {
        // No-op
    }
}
