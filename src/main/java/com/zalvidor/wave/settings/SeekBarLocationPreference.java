/*
 * Adds a SeekBar under the standard preference row and maps its integer progress to an interval in
 * milliseconds: progress p means MIN_MS + p * STEP_MS. onBindView sets the bar from mMilliseconds.
 * Touch and key changes go through commit, which stores the new value, asks the change listener,
 * and rolls back if the listener refuses. notifyChanged then rebinds the view, so the bar and the
 * summary follow the stored value.
 */
package com.zalvidor.wave.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zalvidor.wave.R;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

/**
 * Slider for the location sharing interval, from 5 seconds to 1 minute in 5-second steps.
 * A change made by the user is stored here first, then the change listener is called with
 * the new milliseconds (Long).
 */
public class SeekBarLocationPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int STEP_MS = 5000;
    private static final int MIN_MS = WSDKPreferences.LOCATION_SHARING_INTERVAL_5_SECONDS;
    private static final int MAX_MS = WSDKPreferences.LOCATION_SHARING_INTERVAL_1_MINUTE;

    private long mMilliseconds = WSDKPreferences.DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS;
    private WaveSessionController mSession;
    private boolean mTrackingTouch;

    public SeekBarLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMilliseconds(long milliseconds) {
        // Clamping into MIN_MS..MAX_MS keeps toProgress inside the bar's range. notifyChanged
        // rebinds the view with the new value.
        mMilliseconds = Math.max(MIN_MS, Math.min(MAX_MS, milliseconds));
        notifyChanged();
    }

    public long getMilliseconds() {
        return mMilliseconds;
    }

    /**
     * The session whose location sharing this slider sets; the owner's change listener applies it.
     */
    public void setSession(WaveSessionController session) {
        mSession = session;
    }

    @Override
    public CharSequence getSummary() {
        // Shows whole seconds; integer division drops any remainder below 1000 ms.
        return getContext().getString(R.string.settings_location_interval_summary, mMilliseconds / 1000);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        // onBindView looks the bar up by this id, so the two must stay in step.
        seekBar.setId(R.id.location_sharing_interval_seekbar_slider);
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.location_sharing_interval_seekbar_slider);
        // The listener is removed while max and progress are set, so these programmatic updates
        // never reach commit.
        seekBar.setOnSeekBarChangeListener(null);
        // Max is the number of steps between the bounds. For example, bounds 45000 ms apart with
        // 5000 ms steps give a max of 9.
        seekBar.setMax((MAX_MS - MIN_MS) / STEP_MS);
        seekBar.setProgress(toProgress(mMilliseconds));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dragging commits on release; keys and other user input commit at once.
        if (fromUser && !mTrackingTouch) {
            commit(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While this flag is set, onProgressChanged ignores drag updates, so the listener sees one
        // change per drag.
        mTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTrackingTouch = false;
        commit(seekBar.getProgress());
    }

    private void commit(int progress) {
        // Example: progress 3 gives MIN_MS + 15000. The cast to long keeps the product from
        // overflowing int.
        long milliseconds = MIN_MS + (long) progress * STEP_MS;
        if (milliseconds == mMilliseconds) {
            return;
        }
        long previous = mMilliseconds;
        mMilliseconds = milliseconds;
        // If the listener returns false, the old value is restored. notifyChanged runs either way,
        // so the bar snaps back to the stored value.
        if (!callChangeListener(milliseconds)) {
            mMilliseconds = previous;
        }
        notifyChanged();
    }

    private static int toProgress(long milliseconds) {
        // This is the inverse of commit's formula; a value between steps rounds down to the lower
        // step.
        return (int) ((milliseconds - MIN_MS) / STEP_MS);
    }
}
