package com.zalvidor.wave.thinclient.session;

import android.os.Bundle;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * Wave connection credentials. The user can either set these parameters
 * or store them in preferences, in which case they will be contiguous
 * throughout multiple app sessions.
 * 
 */
public class WaveConnectInfo
{
	private static final int SERVER_VALIDATION_INDEX = 0;
	private static final int USERNAME_VALIDATION_INDEX = 1;
	private static final int PASSWORD_VALIDATION_INDEX = 2;

	private WSDKPreferences mPreferences;
	private String mServer;
	private String mUsername;
	private String mPassword;
	private String mProfileId;
	private final WtcpProfileInfoList mProfilesSorted;

	private static final String TAG = WtcLog.TAG(WaveConnectInfo.class);

	/**
	 * Initializes this object from the specified preferences
	 * 
	 * @param preferences Preferences manager.
	 */
	public WaveConnectInfo(WSDKPreferences preferences, Bundle startBundle)
	{
		// Make sure we were given something to work with
		if (preferences == null)
			throw new IllegalArgumentException("preferences cannot be null");
		mPreferences = preferences;

		// Both USERNAME and SERVER keys must be present to use the bundle; PASSWORD may be absent,
		// leaving the password null.
		if (startBundle != null && startBundle.containsKey("USERNAME")
				&& startBundle.containsKey("SERVER")) {
			// We are passed some Connect Info in the Bundle

			mServer = startBundle.getString("SERVER");
			mUsername = startBundle.getString("USERNAME");
			mPassword = startBundle.getString("PASSWORD");

			// get the previous user and server
			String prefUsername = mPreferences.getUsername();
			String prefServer = mPreferences.getServer();

			// initialize the same user flag
			boolean sameUser = true;

			// if the username is not the same with the previous user
			// update the same user flag
			if (!WtcString.isNullOrEmpty(prefUsername)) {
				// An empty stored username matches any incoming one, so a first login never resets
				// preferences.
				sameUser = prefUsername.equals(mUsername);
			}

			// if the server is not same with the previous user
			// update the same user flag
			if (!WtcString.isNullOrEmpty(prefServer)) {
				sameUser = sameUser && prefServer.equals(mServer);
			}

			// Only a matching user keeps the bundle's PROFILE_ID; otherwise mProfileId stays null
			// and the stored user settings are reset.
			if (sameUser) {
				// same user
				mProfileId = startBundle.getString("PROFILE_ID");

			} else {
				// username or server have changed
				WtcLog.warn(TAG, "username or server changed; resetting user preferences"
					+ " and clearing last profileId");

				// reset all the previous user configuration
				mPreferences.resetUser();
			}
		} else {
			// Read the user's stored parameters from preferences
			mServer = mPreferences.getServer();
			mUsername = mPreferences.getUsername();
			mPassword = mPreferences.getPassword();
			mProfileId = mPreferences.getSelectedProfileId();

		}

		mProfilesSorted = new WtcpProfileInfoList();
	}

	public void initialize(WaveConnectInfo info)
	{
		mPreferences = info.mPreferences;
		mServer = info.mServer;
		mUsername = info.mUsername;
		mPassword = info.mPassword;
		mProfileId = info.mProfileId;
		// The profile list is final, so its elements are copied in rather than the other list
		// being shared.
		setProfilesSorted(info.mProfilesSorted);
	}

	public boolean isSameUserAndServer(WaveConnectInfo info)
	{
		// Null-safe comparison where two null values count as equal; info itself must not be null.
		return (mServer != null ? mServer.equals(info.mServer) : info.mServer == null)
				&& (mUsername != null ? mUsername.equals(info.mUsername) : info.mUsername == null);
	}

	@Override
	public String toString()
	{
		String server = WtcString.quote(mServer);
		String username = WtcString.quote(mUsername);
		// The password is never written out, so this string can be logged.
		String password = "*CENSORED*";
		String profileId = ", mProfileId=" + WtcString.quote(mProfileId);
		String selectedProfileId = ", getSelectedProfileId()=" + WtcString.quote(getSelectedProfileId());

		return "{mServer=" + server + ", mUsername=" + username + ", mPassword=" + password + profileId + selectedProfileId + "}";
	}

	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();

		bundle.putString("SERVER", mServer);
		bundle.putString("USERNAME", mUsername);
		bundle.putString("PASSWORD", mPassword);
		bundle.putString("PROFILE_ID", mProfileId);
		return bundle;
	}

	public String getServer()
	{
		return mServer;
	}

	public void setServer(String server)
	{
		mServer = server;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public String getProfileId()
	{
		return mProfileId;
	}

	public void setProfileId(String profileId)
	{
		mProfileId = profileId;
	}

	public String getSelectedProfileId()
	{
		return mPreferences.getSelectedProfileId();
	}

	public void setSelectedProfile(WtcpProfileInfo profile)
	{
		mPreferences.setSelectedProfile(profile.id);
		mProfileId = profile.id;
	}

	public int getKeyExchangeSize()
	{
		return mPreferences.getKeyExchangeSize();
	}

	public byte getSessionTimeout()
	{
		return mPreferences.getSessionTimeout();
	}

	public byte getAudioCodec()
	{
		return mPreferences.getAudioCodec();
	}

	public byte getAudioScale()
	{
		return mPreferences.getAudioScale();
	}

	/**
	 * Validates connect info.
	 */
	public String[] validate()
	{
		// check for the first three values for "complete"
		// note: profile is optional
		String[] retValue = new String[3];
		// A slot stays null when its field is filled and holds the field's key otherwise. For
		// example, an empty password alone gives {null, null, "PASSWORD"}. The profile is not
		// checked.
		retValue[SERVER_VALIDATION_INDEX] = null;
		retValue[USERNAME_VALIDATION_INDEX] = null;
		retValue[PASSWORD_VALIDATION_INDEX] = null;

		if (WtcString.isNullOrEmpty(mServer))
		{
			retValue[SERVER_VALIDATION_INDEX] = "SERVER";
		}
		if (WtcString.isNullOrEmpty(mUsername))
		{
			retValue[USERNAME_VALIDATION_INDEX] = "USERNAME";
		}
		if (WtcString.isNullOrEmpty(mPassword))
		{
			retValue[PASSWORD_VALIDATION_INDEX] = "PASSWORD";
		}

		return retValue;
	}

	/**
	 * Checks whether connect info is complete and valid. 
	 */
	public Boolean isComplete()
	{
		String[] retVal = validate();
		// Indices 0 to 2 are the server, username and password slots filled by validate().
		return ((retVal[0] == null) && 
				(retVal[1] == null) &&
				(retVal[2] == null));
	}

	/**
	 * Updates internal information on a succesfully received profile.
	 * 
	 * @param selectedProfileIndex Index of the profile to update to, or -1 to
	 * keep the one already selected from the list
	 */
	protected WtcpProfileInfo onProfileListReceived(byte selectedProfileIndex, WtcpProfileInfoList profilesSorted)
	{
		// Server and username are persisted on every received list. The password is kept only when
		// remembering is on, and is blanked to "" otherwise.
		mPreferences.setUsername(mUsername);
		mPreferences.setServer(mServer);

		if (mPreferences.getRememberPassword())
		{
			mPreferences.setPassword(mPassword);
		}
		else
		{
			mPreferences.setPassword("");
		}
		
		// Lookup order is the stored selected id, then mProfileId, then index 0 when neither
		// matches any profile.
		if (selectedProfileIndex == -1)
		{
			String selectedProfileId = getSelectedProfileId();
	
			// if the profile object is valid, update this; otherwise, fall back to
			// last profileId logged in
			if (WtcString.isNullOrEmpty(selectedProfileId))
				selectedProfileId = mProfileId;
	
			selectedProfileIndex = 0;
			if (!WtcString.isNullOrEmpty(selectedProfileId))
			{
				for (byte i = 0; i < profilesSorted.size(); i++)
				{
					WtcpProfileInfo profile = (WtcpProfileInfo)profilesSorted.elementAt(i);
					if (profile.id.equals(selectedProfileId))
					{
						selectedProfileIndex = i;
						break;
					}
				}
			}
		}
		
		// The list must hold an element at this index; with -1 passed in, that means at least one
		// profile.
		WtcpProfileInfo profile = (WtcpProfileInfo)profilesSorted.elementAt(selectedProfileIndex);
		// This writes the selection to preferences and mProfileId before the list is replaced.
		setSelectedProfile(profile);
		setProfilesSorted(profilesSorted);
		return profile;
	}
	
	protected void reset(boolean hard) {
		WtcLog.info(TAG, "+reset()");
		// Possibly reset password
		if (hard && !mPreferences.getRememberPassword()) {
		    mPreferences.setPassword(null);
			mPassword = null;
		}
		
		setProfilesSorted(null);
		WtcLog.info(TAG, "-reset()");
	}

	/**
	 * @return Returns the profilesSorted.
	 */
	public WtcpProfileInfoList getProfilesSorted() {
		return mProfilesSorted;
	}

	/**
	 * @param profilesSorted the profilesSorted to set
	 */
	public void setProfilesSorted(WtcpProfileInfoList profilesSorted) {
		// The contents are copied into the owned list; passing null just empties it.
		mProfilesSorted.removeAllElements();
		if (profilesSorted != null) {
			mProfilesSorted.addElements(profilesSorted);
		}
	}
	
	public void updateProfileNameInProfilesSorted(String updateProfileName) {
		String selectedId = mPreferences.getSelectedProfileId();
		if (updateProfileName != null) {
			WtcpProfileInfoList profList = getProfilesSorted();
			// A list with a single profile is never renamed.
			if (profList.size() > 1) {
				for (int i = 0; i < profList.size(); i++) {
					WtcpProfileInfo prof = (WtcpProfileInfo)profList.elementAt(i);
					if (prof.id.equals(selectedId)) {
						prof.name = updateProfileName;
						// Re-sort after the rename so the list stays in sorted order, then store
						// the selected id again.
						profList.sort();
						mPreferences.setSelectedProfile(selectedId);
					}
				}
			}
		}
	}
}
