/*
 * A dialog lets the user set two gain levels, the incoming group-call gain and the grant-sound
 * gain, each with its own seek bar. When the view is created it takes the session from the hosting
 * settings activity, along with the session's preferences. It then loads each slider from the
 * stored preferences and shows the value as a percentage. Releasing a slider plays a preview at
 * the chosen level through the session's platform manager. Only the set button writes both values
 * back to preferences; cancel closes the dialog without saving.
 */
package com.zalvidor.wave.sounds;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvidor.wave.R;
import com.zalvidor.wave.settings.ActivitySettings;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentSoundSettings extends DialogFragment {
    public static final String TAG = FragmentSoundSettings.class.getSimpleName();

    private WaveSessionController mSession;
    private WSDKPreferences       mPreferences;

    private View                  mGroupCallGainView;
    private SeekBar               mGroupCallGainSlider;

    private View                  mGrantSoundGainView;
    private SeekBar               mGrantSoundGainSlider;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sound_settings, container, false);

        // The cast requires the host to be ActivitySettings, otherwise it throws
        // ClassCastException. mSession and mPreferences must be assigned here before
        // setUpFragment, because its listeners read them.
        ActivitySettings activity = (ActivitySettings) getActivity();
        mSession = activity.getSession();
        mPreferences = mSession.getPreferences();

        setUpFragment(v);

        return v;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature only works before content is added to the window, so it is applied to the
        // freshly built dialog here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void setUpFragment(final View v) {

        // This relies on the dialog already existing when the view is created, which holds when
        // the fragment is shown as a dialog. With outside-touch cancel turned off, only the two
        // buttons close it.
        getDialog().setCanceledOnTouchOutside(false);

        v.findViewById(R.id.fragmentsoundsettings_set_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Moving the sliders changes only the labels and previews; the values are
                // persisted at this point alone.
                mPreferences.setGroupCallIncomingGain(mGroupCallGainSlider.getProgress());
                mPreferences.setGrantSoundGain(mGrantSoundGainSlider.getProgress());

                getDialog().dismiss();
            }
        });

        v.findViewById(R.id.fragmentsoundsettings_cancel_set_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                getDialog().dismiss();
            }
        });

        // setup group call gain
        mGroupCallGainView = v.findViewById(R.id.group_call_gain_adjust);
        initializeProgressLabels(mGroupCallGainView);

        final TextView mGroupCallGainCurrentValue = (TextView) mGroupCallGainView.findViewById(R.id.gain_slider_seekbarpreference_right);
        mGroupCallGainSlider = (SeekBar) mGroupCallGainView.findViewById(R.id.gain_slider_seekbarpreference_middle);
        mGroupCallGainSlider.setProgress(mPreferences.getGroupCallIncomingGain());
        // The label is set by hand because the change listener is attached afterwards, so the
        // setProgress call above did not update it.
        mGroupCallGainCurrentValue.setText(mGroupCallGainSlider.getProgress() + "%");
        mGroupCallGainSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview plays once, on release, rather than on every progress step while the
                // user drags.
                mSession.getPlatformManager().previewSoundPlayGroupPttRxIntro(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, whether or not it comes from the user.
                mGroupCallGainCurrentValue.setText(progress + "%");
            }
        });

        // setup ptt grant tone gain
        mGrantSoundGainView = v.findViewById(R.id.grant_gain_adjust);
        initializeProgressLabels(mGrantSoundGainView);

        final TextView grantSoundCurrentValue = (TextView) mGrantSoundGainView.findViewById(R.id.grant_gain_slider_seekbarpreference_right);
        mGrantSoundGainSlider = (SeekBar) mGrantSoundGainView.findViewById(R.id.grant_gain_slider_seekbarpreference_middle);
        mGrantSoundGainSlider.setProgress(mPreferences.getGrantSoundGain());
        grantSoundCurrentValue.setText(mGrantSoundGainSlider.getProgress() + "%");
        mGrantSoundGainSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This is the same release-only preview, played with the grant tone at the chosen
                // level.
                mSession.getPlatformManager().previewPttGrant(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                grantSoundCurrentValue.setText(progress + "%");
            }
        });
    }

    /**
     * Both gain views use the same ids for their 0, 50 and 100 tick labels, so this helper serves
     * both. It must be given the sub-view, so that findViewById finds that view's own labels.
     */
    private void initializeProgressLabels(View v) {
        TextView zero = (TextView) v.findViewById(R.id.gain_settings_slider_zero);
        TextView fifty = (TextView) v.findViewById(R.id.gain_settings_slider_fifty);
        TextView hundred = (TextView) v.findViewById(R.id.gain_settings_slider_hundred);

        List<TextView> numberList = new ArrayList<TextView>();
        numberList.add(zero);
        numberList.add(fifty);
        numberList.add(hundred);

        formatNumbers(numberList);
    }

    private void formatNumbers(List<TextView> numbers) {
        for (TextView number : numbers) {

            // Each label's text must be a plain integer, or parseInt throws NumberFormatException.
            // The label is then rewritten in the default locale's number format with a percent
            // sign, so "50" becomes "50%".
            Integer label = Integer.parseInt(number.getText().toString());
            String formatted = NumberFormat.getInstance().format(label) + "%";
            number.setText(formatted);
        }
    }
}
