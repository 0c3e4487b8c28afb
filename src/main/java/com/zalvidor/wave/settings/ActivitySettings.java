package com.zalvidor.wave.settings;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.FragmentDialogSelectProfile;
import com.zalvidor.wave.R;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

/**
 * Settings host activity. Every way out calls setResult before finish: RESULT_CONTINUE normally,
 * or RESULT_PROFILE_CHANGE with the new profile id and name when a different profile is picked.
 */
public class ActivitySettings extends ActionBarActivity implements FragmentDialogSelectProfile.ProfileSelectedListener {
	public static final int RESULT_CONTINUE = 3;
	public static final int RESULT_PROFILE_CHANGE = 4;
	public static final int RESULT_SCREEN_ORIENTATION_CHANGE = 5;
	public static final String RESULT_SCREEN_ORIENTATION_VALUE = "orientation_value";
	
	protected WaveSessionController mSession;

	// Logging variables
	private static final String TAG = WtcLog.TAG(ActivitySettings.class);

	// Handler to get session state updates
	private final WtcWeakReferenceHandler<ActivitySettings> mHandler = new WtcWeakReferenceHandler<ActivitySettings>(this) {
		@Override
		protected void handleMessage(ActivitySettings activity, Message msg) {
			// Simply let the message implementation be moved to the activity
			activity.handleMessage(msg);
		}
	};

	/**
	 * Both session messages handled here close the settings screen with RESULT_CONTINUE. Any other
	 * message code is ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case Messages.CLIENT_DISCONNECTED:
				getSupportActionBar().hide();
				stopActivitySettings();
				break;

			case Messages.PRIVATE_CALL_CONNECTED:
				stopActivitySettings();
				break;
		}
	}

	// Run when the activity is created to initialize the various controls and change the state of the UI.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		WtcLog.info(TAG, "+onCreate(savedInstanceState = " + savedInstanceState + ")");
		super.onCreate(savedInstanceState);

		// The action bar and fragment are set up before the handler is attached, so a session
		// message always finds a configured action bar.
		setUpActivity();
		showFragmentFromIntent();

		// Activate our app level WSDK session controller
		ApplicationWave application = (ApplicationWave) getApplication();
		mSession = application.getSession();
		mSession.attach(mHandler);


		WtcLog.info(TAG, "-onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mSession is null only if onCreate did not reach the attach, and then there is nothing to
		// detach.
		if (mSession != null) {
			mSession.detach(mHandler);
		}
	}

	// Run when the home button (or up button) in the action bar is pressed, closes the activity.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		if (item.getItemId() == android.R.id.home) {
			stopActivitySettings();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		stopActivitySettings();
	}

	/**
	 * Back, the up button and session messages all close through here, so the caller gets
	 * RESULT_CONTINUE and an intent with no extras.
	 */
	private void stopActivitySettings() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CONTINUE, returnIntent);
		finish();
	}

	// Sets up volume control, the action bar and the screen orientation.
	private void setUpActivity() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Show the overflow menu while running on devices with a menu button.
		Utils.enableDeviceMenuButtonToShowOverflowMenu(this);
		// Display the up indicator on the left side of the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ApplicationWave application = (ApplicationWave)getApplication();		
		Preferences preferences =  (Preferences)application.getSession().getPreferences();
		application.setOrientationForTablets(this, preferences.getScreenOrientation());
	}

	// Shows either the application settings or about settings screen based on content of the intent.
	private void showFragmentFromIntent() {
		// Only the two tags below are recognised. A missing key or any other value leaves the
		// content area empty.
		String fragmentTag = getIntent().getExtras().getString("settings_fragment_key");
		if (fragmentTag != null) {
			if (fragmentTag.equals("fragment_settings_about")) {
				getSupportActionBar().setTitle(getString(R.string.settings_about_title));
				getFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentSettingsAbout()).commit();
			} else if (fragmentTag.equals("fragment_settings_application")) {
				getSupportActionBar().setTitle(getString(R.string.settings_app_menu_title));
				getFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentSettingsApplication()).commit();
			}
		}
	}

	/** ProfileSelectedListener.onProfileSelected, trigger the selection of the profile that was clicked */
	@Override
	public void onProfileSelected(WtcpProfileInfo selectedProfile) {
		ApplicationWave mApplication = (ApplicationWave) getApplication();
		WaveSessionController mSession = mApplication.getSession();
		String oldSelectedProfileId = mSession.getPreferences().getSelectedProfileId();
		int result = RESULT_CONTINUE;
		Intent returnIntent = new Intent();

		// A null profile, a profile without an id, or the already selected profile all count as no
		// change, so the result is RESULT_CONTINUE with no extras.
		if ((selectedProfile == null) || (selectedProfile.id == null) || (selectedProfile.id.equals(oldSelectedProfileId))) {
			result = RESULT_CONTINUE;
		} else {
			result = RESULT_PROFILE_CHANGE;
			// The receiver must read these exact keys, spaces included.
			returnIntent.putExtra("selected new profile id", selectedProfile.id);
			returnIntent.putExtra("selected new profile name", selectedProfile.name);
		}
		setResult(result, returnIntent);
		finish();
	}

	/**
	 * This is the session attached in onCreate, and it is null before onCreate runs.
	 * FragmentTextNotifications reads it from here.
	 */
	public WaveSessionController getSession() {
		return mSession;
	}
}
