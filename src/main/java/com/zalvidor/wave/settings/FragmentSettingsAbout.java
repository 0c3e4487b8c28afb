package com.zalvidor.wave.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.R;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

public class FragmentSettingsAbout extends PreferenceFragment {
	private ApplicationWave mApplication;
	private WaveSessionController mSession;
	private Tracker mTracker;
	private Preferences mPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication= (ApplicationWave) getActivity().getApplication();
		mTracker = mApplication.getDefaultTracker();
		mSession = mApplication.getSession();
		mPreferences = (Preferences) mSession.getPreferences();

		// Every key looked up below comes from this resource, so a key renamed in the XML must be
		// renamed here too.
		addPreferencesFromResource(R.xml.preferences_about);

		// Get the app's version name
		String versionStr = WaveUtils.getSimpleVersionName(getActivity());
		// Set the version summary string
		Preference versionPref = findPreference("screen_about_version");
		versionPref.setSummary(versionStr);
		
		// The integer version code is shown as plain decimal text, for example 1234 becomes
		// "1234".
		Integer buildVersion = WaveUtils.getVersionCode(getActivity());
		String buildVersionString = buildVersion.toString();
		Preference buildVersionPref = findPreference("screen_about_build_version");
		buildVersionPref.setSummary(buildVersionString);
		
		// Set Legal Info handler
		Preference legalInfo = findPreference("screen_legal_info");
		// This is the only entry checked for null, so the legal info item may be left out of the
		// XML without breaking the screen.
		if (legalInfo != null) {
			legalInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Context context = preference.getContext();
					// Give the user feedback while the open source software list is opened.
					WtcUtilsPlatform.toastShort(context, R.string.please_wait);
					Intent intent = new Intent(context, ActivitySettingsLegalInfo.class);
					context.startActivity(intent);
					// Returning true marks the click as handled, so no default preference action
					// follows.
					return true;
				}
			});
		}

		String proxyVersionStr = mSession.getProxyVersionText();
		Preference versionProxy = findPreference("screen_account_proxy");
		versionProxy.setSummary(proxyVersionStr);
		
		String server = mSession.getPreferences().getServer();
		Preference serverPref = findPreference("screen_account_server");
		serverPref.setSummary(server);
		
		// The server entry's summary is already set above, but cloud users never see it because
		// the entry is removed from the screen.
		if (mPreferences.isOnCloudUser() == true) {
			getPreferenceScreen().removePreference(serverPref);
		}

		// Set copyright string
		String copyrightStr = String.format(getString(R.string.settings_about_copyright_description_company_name_formatted),
				getString(R.string.copyright_year), getString(R.string.settings_copyright));
		// Set the copyright summary string
		Preference copyright = findPreference("screen_about_copyright");
		copyright.setSummary(copyrightStr);
		
		String trademark = getString(R.string.settings_trademark);
		Preference trademarkPref = findPreference("screen_about_trademark");
		trademarkPref.setSummary(trademark);
	}

	@Override
	public void onResume() {
		// The screen name is sent every time the fragment becomes visible, before the superclass
		// resumes.
		mSession.getAnalytics().sendScreenName("Image~About");
		super.onResume();
	}

}
