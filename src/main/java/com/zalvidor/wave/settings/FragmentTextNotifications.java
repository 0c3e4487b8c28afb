/*
 * A non-cancelable dialog lets the user turn text notifications on or off separately for the
 * background and the foreground, each with sound and vibrate options. onCreateView gets the
 * session and preferences, either passed in earlier through setSessionControllerAndPreferences or
 * taken from the hosting ActivitySettings. It then checks for a vibrator and fills both checkbox
 * groups from preferences. Sound and vibrate boxes are enabled only while their group's main box
 * is checked, and vibrate stays disabled without a vibrator. OK writes the boxes back to
 * preferences and Cancel only dismisses.
 */
package com.zalvidor.wave.settings;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalvidor.wave.R;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

public class FragmentTextNotifications extends DialogFragment {
	private static final String TAG = WtcLog.TAG(FragmentTextNotifications.class);
	
	private WaveSessionController mSession;
	private Preferences mPreferences;
	private CheckBox mBGNotificationsEnabled;
	private CheckBox mBGNotificationsSound;
	private CheckBox mBGNotificationsVibrate;
	private CheckBox mNotificationsEnabled;
	private CheckBox mNotificationsSound;
	private CheckBox mNotificationsVibrate;
	private Button mCancelButton;
	private Button mOkButton;
	private View mLayout;
	/**
	 * Set in each onCreateView from the system vibrator service; both setup methods and the save
	 * step read it.
	 */
	private boolean hasVibrator = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is shown, so the title bar
		// is dropped first.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLayout = inflater.inflate(R.layout.fragment_text_notifications, container, false);
		
		// Put this at the front of onCreateView or else we might have a NPE
		if (mSession == null || mPreferences == null) {
			mSession = ((ActivitySettings)getActivity()).getSession();
			mPreferences = (Preferences) mSession.getPreferences();
		}
		
		Vibrator vibrator = (Vibrator) mSession.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		if (vibrator.hasVibrator()) {
			hasVibrator = true;
		}
		
		// Back presses and outside taps no longer close the dialog; only the OK and Cancel buttons
		// do.
		setCancelable(false);
		
		// Both setup methods read hasVibrator, so they must run after it is set above.
		setupBackgroundNotificationCheckboxes();
		setupForegroundNotificationCheckboxes();
		setupOkAndCancelButton();
		
		return mLayout;
	}
	
	/**
	 * Binds and loads the three background boxes. On a device without a vibrator, the stored
	 * background vibrate preference is cleared right here, so the change persists even if the user
	 * then presses Cancel.
	 */
	private void setupBackgroundNotificationCheckboxes() {
		
		mBGNotificationsEnabled = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_background_notifications);
		mBGNotificationsSound = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_background_sound);
		mBGNotificationsVibrate = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_background_vibrate);
		
		// Set whether the checkboxes are checked from preferences.
		mBGNotificationsEnabled.setChecked(mPreferences.getTextNotificationsBackgroundEnabled());
		mBGNotificationsSound.setChecked(mPreferences.getTextNotificationBackgroundSoundEnabled());
		mBGNotificationsVibrate.setChecked(mPreferences.getTextNotificationBackgroundVibrateEnabled());
		
		if (!hasVibrator) {
			mBGNotificationsVibrate.setChecked(false);
			mPreferences.setTextNotificationBackgroundVibrateEnabled(false);
		}
		
		// The initial enabled state mirrors the listener below. Example: with the main box checked
		// and no vibrator, sound is enabled while vibrate is unchecked and disabled.
		if (mBGNotificationsEnabled.isChecked()) {
			mBGNotificationsSound.setEnabled(true);
			if (hasVibrator) {
				mBGNotificationsVibrate.setEnabled(true);
			} else {
				mBGNotificationsVibrate.setEnabled(false);
			}
		} else {
			mBGNotificationsSound.setEnabled(false);
			mBGNotificationsVibrate.setEnabled(false);
		}
		
		// Unchecking the main box only disables the sub-boxes and leaves their checks in place;
		// those checks are not saved while the group is off.
		mBGNotificationsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mBGNotificationsSound.setEnabled(true);
					if (hasVibrator) {
						mBGNotificationsVibrate.setEnabled(true);
					}
				} else {
					mBGNotificationsSound.setEnabled(false);
					mBGNotificationsVibrate.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Mirrors the background setup for the foreground group, including clearing the stored vibrate
	 * preference immediately when there is no vibrator.
	 */
	private void setupForegroundNotificationCheckboxes() {
		
		mNotificationsEnabled = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_foreground_notifications);
		mNotificationsSound = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_foreground_sound);
		if (mSession.getContext().getSystemService(Context.VIBRATOR_SERVICE) != null) {
			mNotificationsVibrate = (CheckBox) mLayout.findViewById(R.id.fragmenttextnotifications_foreground_vibrate);
		}
		mNotificationsEnabled.setChecked(mPreferences.getTextNotificationsForegroundEnabled());
		mNotificationsSound.setChecked(mPreferences.getTextNotificationForegroundSoundEnabled());
		mNotificationsVibrate.setChecked(mPreferences.getTextNotificationForegroundVibrateEnabled());
		
		if (!hasVibrator) {
			mNotificationsVibrate.setChecked(false);
			mPreferences.setTextNotificationForegroundVibrateEnabled(false);
		}
		
		if (mNotificationsEnabled.isChecked()) {
			mNotificationsSound.setEnabled(true);
			if (hasVibrator) {
				mNotificationsVibrate.setEnabled(true);
			} else {
				mNotificationsVibrate.setEnabled(false);
			}
		} else {
			mNotificationsSound.setEnabled(false);
			mNotificationsVibrate.setEnabled(false);
		}
		mNotificationsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mNotificationsSound.setEnabled(true);
					if (hasVibrator) {
						mNotificationsVibrate.setEnabled(true);
					}
				} else {
					mNotificationsSound.setEnabled(false);
					mNotificationsVibrate.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * OK saves and then dismisses. Cancel dismisses and discards checkbox changes, but not the
	 * vibrate resets already written during setup.
	 */
	private void setupOkAndCancelButton() {
		mOkButton = (Button)mLayout.findViewById(R.id.fragmenttextnotifications_ok);
		mCancelButton = (Button)mLayout.findViewById(R.id.fragmenttextnotifications_cancel);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCurrentStateToPreferences();
				getDialog().dismiss();
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}
	
	/**
	 * Each group's enabled flag is always written. Sound and vibrate are written only while their
	 * group is enabled, so stored sub-options keep their old values when a group is off. Example:
	 * background on, sound unchecked, vibrate checked, vibrator present gives enabled=true,
	 * sound=false, vibrate=true.
	 */
	private void saveCurrentStateToPreferences() {

		if (mBGNotificationsEnabled != null && mBGNotificationsEnabled.isChecked()) {
			mPreferences.setTextNotificationsBackgroundEnabled(true);
			if (mBGNotificationsSound != null && mBGNotificationsSound.isChecked()) {
				mPreferences.setTextNotificationBackgroundSoundEnabled(true);
			} else if (mBGNotificationsSound != null && !mBGNotificationsSound.isChecked()) {
				mPreferences.setTextNotificationBackgroundSoundEnabled(false);
			}
			// A checked vibrate box on a device without a vibrator matches neither branch, so the
			// stored value stays as setup left it (false).
			if (mBGNotificationsVibrate != null && mBGNotificationsVibrate.isChecked() && hasVibrator) {
				mPreferences.setTextNotificationBackgroundVibrateEnabled(true);
			} else if (mBGNotificationsVibrate != null && !mBGNotificationsVibrate.isChecked()) {
				mPreferences.setTextNotificationBackgroundVibrateEnabled(false);
			}
		} else if (mBGNotificationsEnabled != null && !mBGNotificationsEnabled.isChecked()) {
			mPreferences.setTextNotificationsBackgroundEnabled(false);
		}
		
		if (mNotificationsEnabled != null && mNotificationsEnabled.isChecked()) {
			mPreferences.setTextNotificationsForegroundEnabled(true);
			if (mNotificationsSound != null && mNotificationsSound.isChecked()) {
				mPreferences.setTextNotificationForegroundSoundEnabled(true);
			} else if (mNotificationsSound != null && !mNotificationsSound.isChecked()) {
				mPreferences.setTextNotificationForegroundSoundEnabled(false);
			}
			if (mNotificationsVibrate != null && mNotificationsVibrate.isChecked() && hasVibrator) {
				mPreferences.setTextNotificationForegroundVibrateEnabled(true);
			} else if (mNotificationsVibrate != null && !mNotificationsVibrate.isChecked()) {
				mPreferences.setTextNotificationForegroundVibrateEnabled(false);
			}
		} else if (mNotificationsEnabled != null && !mNotificationsEnabled.isChecked()) {
			mPreferences.setTextNotificationsForegroundEnabled(false);
		}
	}
	
	/**
	 * Sets the session controller and preferences used by this dialog.
	 * @param session controller for application
	 * @param preferences application preferences
	 */
	public void setSessionControllerAndPreferences(WaveSessionController session, Preferences preferences) {
		// If this is called before the view is created, onCreateView keeps these values, because
		// it only takes the host activity's session when either field is null.
		mSession = session;
		mPreferences = preferences;
	}
}
