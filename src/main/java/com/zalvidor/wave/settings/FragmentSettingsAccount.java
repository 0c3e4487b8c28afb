/*
 * Shows the account settings screen, whose entries all come from an XML preference resource.
 * onCreate caches the application, its session controller and that session's preferences before
 * inflating the screen.
 */
package com.zalvidor.wave.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.R;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

public class FragmentSettingsAccount extends PreferenceFragment {
	private ApplicationWave mApplication;
	private WaveSessionController mSession;
	private WSDKPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication = (ApplicationWave) getActivity().getApplication();
		mSession = mApplication.getSession();
		// The cast requires the session to hold the app's Preferences subtype.
		mPreferences = (Preferences) mSession.getPreferences();

		addPreferencesFromResource(R.xml.preferences_account);
	}
}
