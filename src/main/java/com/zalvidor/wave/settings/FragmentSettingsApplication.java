/*
 * Builds the application settings screen from a preference XML and keeps each entry in step with
 * the stored Preferences object and the session controller. onCreate wires the simple entries
 * (text notifications, Bluetooth push-to-talk, location sharing, sounds) and then calls the init
 * methods for profile, map, talk group, orientation and keyboard entries, removing any entry that
 * does not apply to the device or account. A handler attached to the session routes session
 * messages into handleMessage, which redraws the talk group entry or resets the Bluetooth entry.
 * That handler is attached in onCreate and onResume and detached in onStop, so session messages
 * reach this screen only between those calls. At most one ad hoc alert dialog is tracked at a
 * time, and it is dismissed when the fragment is destroyed.
 */
package com.zalvidor.wave.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.FragmentDialogPrompt;
import com.zalvidor.wave.FragmentDialogSelectProfile;
import com.zalvidor.wave.R;
import com.zalvidor.wave.bluetooth.BluetoothHelper;
import com.zalvidor.wave.bluetooth.FragmentBluetoothScan;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.sounds.FragmentSoundSettings;
import com.zalvidor.wave.thinclient.WaveLocationManager;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

public class FragmentSettingsApplication extends PreferenceFragment {

    /**
     * Log tag for the talk group activation steps, kept apart from the class log tag.
     */
    private static final String CHANNEL_ACTIVATION_TAG = "CHANNEL_ACTIVATION_TAG";
    private static final String TAG = WtcLog.TAG(FragmentSettingsApplication.class);

    /**
     * Held as fields because handleMessage changes the Bluetooth summary long after onCreate has
     * returned.
     */
    private Preference prefBluetoothEnabled, prefTextMessages;

    private WaveSessionController mSession;
    private ApplicationWave mApplication;
    private WtcWeakReferenceHandler<FragmentSettingsApplication> mHandler;
    private FragmentTextNotifications mTextNotificationFrag;
    private FragmentBluetoothScan mScanFrag;
    private Preferences mPreferences;
    private WSDKDataController mData;
    /**
     * The single dialog opened by setAndShowDialog; the next call or onDestroy dismisses it.
     */
    private AlertDialog mCurrentDialog;
    private Tracker mTracker;

    /**
     * Set from the host activity in onAttach.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's Application must be an ApplicationWave, or this cast fails; the
        // tracker, session, data controller and preferences all come from it and are reused by
        // every listener below.
        mApplication = (ApplicationWave) this.getActivity().getApplication();
        mTracker = mApplication.getDefaultTracker();
        mSession = mApplication.getSession();
        mData = mSession.getDataController();
        mPreferences = (Preferences) mSession.getPreferences();
        // Forwards each message the session posts to this fragment's handleMessage.
        mHandler = new WtcWeakReferenceHandler<FragmentSettingsApplication>(this) {
            @Override
            protected void handleMessage(FragmentSettingsApplication reference, Message msg) {
                reference.handleMessage(msg);
            }
        };
        mSession.attach(mHandler);

        addPreferencesFromResource(R.xml.preferences_app);

        // With readAgain false, the XML defaults are written only if they have not already been
        // applied, so values the user has saved are kept.
        PreferenceManager.setDefaultValues(mApplication, R.xml.preferences_app, false);

        prefTextMessages = findPreference("pref_text_msg_notifications");
        if (prefTextMessages != null) {
            prefTextMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mTextNotificationFrag = new FragmentTextNotifications();
                    mTextNotificationFrag.setSessionControllerAndPreferences(mSession, mPreferences);
                    mTextNotificationFrag.show(getFragmentManager(), "Text Notifications Dialog");

                    return true;
                }
            });
        }


        prefBluetoothEnabled = findPreference("pref_bluetooth_enabled");
        if (prefBluetoothEnabled != null) {
            String s;
            // The summary names the push-to-talk device only while Bluetooth push-to-talk is
            // turned on; otherwise it stays blank.
            if (mPreferences.getUseBluetoothPttEnabled())
                s = mPreferences.getBluetoothPttDevice();
            else
                s = "";
            prefBluetoothEnabled.setSummary(s);

            prefBluetoothEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Nothing happens when the session says Bluetooth is not possible, but the
                    // click is still reported as handled.
                    if (mSession.isBluetoothPossible()) {
                        mSession.getAnalytics().sendBluetoothEnabled();
                        if (BluetoothAdapter.getDefaultAdapter() != null) {
                            // Request code 1 is matched in onActivityResult, which then either
                            // hands the adapter to the session or turns push-to-talk off.
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                            }
                        }
                        // The scan dialog opens at once, without waiting for the user to answer
                        // the enable request.
                        mScanFrag = new FragmentBluetoothScan();
                        mScanFrag.setSessionController(mSession);
                        mScanFrag.show(getFragmentManager(), "Scan Dialog");
                    }
                    return true;
                }
            });
        }

        SeekBarLocationPreference prefLocationInterval = (SeekBarLocationPreference) findPreference("location_sharing_interval_seekbar");
        if (prefLocationInterval != null) {
            // The interval slider is disabled while account settings are locked, but it is still
            // filled in.
            prefLocationInterval.setEnabled(!mPreferences.getSettingsLocked());
            int locationSharingIntervalMs = mPreferences.getLocationSharingIntervalMs();
            prefLocationInterval.setMilliseconds(locationSharingIntervalMs);
            prefLocationInterval.setSession(mSession);
            prefLocationInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Reports the interval still stored before this change, in whole seconds; for
                    // example, 90500 ms is sent as 90.
                    mSession.getAnalytics().sendLocationSharingIntervalDuration(mPreferences.getLocationSharingIntervalMs() / 1000);

                    // set the appropriate milliseconds
                    SeekBarLocationPreference seekBarLocationPreference = (SeekBarLocationPreference) preference;
                    // The new interval is read back from the slider rather than from newValue,
                    // then stored and used to restart location updates with that period.
                    long milliseconds = seekBarLocationPreference.getMilliseconds();
                    seekBarLocationPreference.setMilliseconds(milliseconds);
                    mPreferences.setLocationSharingIntervalMs((int) milliseconds);
                    mSession.getLocationManager().start((int) milliseconds);
                    return true;
                }
            });
        }

        CheckBoxPreference prefLocationSharingEnabled = (CheckBoxPreference) findPreference("pref_location_sharing");
        if (prefLocationSharingEnabled != null) {
            prefLocationSharingEnabled.setChecked(mPreferences.getLocationSharingEnabled());
            // While sharing is off, the interval slider is taken off the screen; the change
            // listener adds it back or removes it again.
            if (!prefLocationSharingEnabled.isChecked()) {
                getPreferenceScreen().removePreference(prefLocationInterval);
            }
            prefLocationSharingEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean locationSharingEnabled = (boolean) newValue;

                    WaveLocationManager locationManager = mSession.getLocationManager();
                    // Check to see if location services are enabled on the device
                    if (locationSharingEnabled && !locationManager.isLocationServicesEnabled()) {
                        FragmentDialogPrompt dialog = FragmentDialogPrompt.newInstance(
                                android.R.drawable.ic_menu_mylocation,
                                R.string.settings_share_location,
                                R.string.settings_location_error_message,
                                R.string.yes,
                                R.string.no,
                                new ResultReceiver(null) {
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        if (resultCode == FragmentDialogPrompt.RESULT_POSITIVE) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                        }
                                    }
                                }
                        );
                        mSession.getAnalytics().sendLocationSharingError();
                        dialog.show(getFragmentManager(), TAG);
                        // Returning false rejects the change, so the checkbox stays unchecked and
                        // nothing is stored until the user tries again with location services on.
                        return false;
                    }

                    // The choice is saved first, so the start and stop calls below run against the
                    // new stored state.
                    mPreferences.setLocationSharingEnabled(locationSharingEnabled);
                    if (locationSharingEnabled) {
                        getPreferenceScreen().addPreference(prefLocationInterval);
                        // The slider is given the stored interval again, and that same interval
                        // starts sharing, so the two always agree.
                        prefLocationInterval.setMilliseconds(mPreferences.getLocationSharingIntervalMs());
                        mSession.locationSharingStart(mPreferences.getLocationSharingIntervalMs());
                        mSession.getAnalytics().sendLocationSharingEnabled();
                        // The duration counter restarts from zero each time sharing is turned on;
                        // turning it off reports the elapsed duration.
                        mSession.getAnalytics().resetLocationSharingDuration();

                    } else {
                        mSession.locationSharingStop();
                        mSession.getAnalytics().sendLocationSharingDuration();
                        getPreferenceScreen().removePreference(prefLocationInterval);
                    }
                    return true;
                }
            });
        }

        Preference soundGroup = findPreference("pref_application_sounds");
        soundGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentSoundSettings soundFragment = new FragmentSoundSettings();
                soundFragment.show(getFragmentManager(), FragmentSoundSettings.TAG);
                // Returns false even though the sound dialog has been shown.
                return false;
            }
        });

        initProfilePreference();
        initMapPreference();
        initSelectTalkGroupsPreference();
        initScreenOrientation(getActivity());
        initKeyboardPreference();
    }

    private void initKeyboardPreference() {
        Preference prefSelectKeyboard = findPreference("pref_select_keyboard");
        // The keyboard picker entry is kept only when this Utils device check returns true; on
        // every other device it is removed.
        if (!Utils.isSonimXP6()) {
            getPreferenceScreen().removePreference(prefSelectKeyboard);
        } else {
            prefSelectKeyboard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Opens the system picker where the user chooses the active input method.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showInputMethodPicker();

                    return false;
                }

            });
        }
    }

    private void initProfilePreference() {
        // A locked account leaves the profile entry visible but disabled.
        final Boolean accountSettingsLocked = mPreferences.getSettingsLocked();
        final Preference prefSelectProfile = findPreference("pref_select_profile");
        if (prefSelectProfile != null) {
            prefSelectProfile.setEnabled(!accountSettingsLocked);

            String profile = "";

            String selectedProfileId = mSession.getPreferences().getSelectedProfileId();

            WtcpProfileInfoList profiles = mSession.getLastStartConnectInfo().getProfilesSorted();
            // With one profile or none there is nothing to switch to, so the entry is removed.
            if (profiles.size() > 1) {
                for (int i = 0; i < profiles.size(); i++) {
                    WtcpProfileInfo profileInfo = (WtcpProfileInfo) profiles.elementAt(i);
                    // The summary shows the name of the profile whose id matches the selected id;
                    // if none matches it stays empty.
                    if (profileInfo.id.equals(selectedProfileId)) {
                        profile = profileInfo.name;
                        break;
                    }
                }

                prefSelectProfile.setSummary(profile);
                prefSelectProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        selectProfile();
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(prefSelectProfile);
            }
        }
    }

    private void initMapPreference() {
        final CheckBoxPreference prefTrafficOverlay = (CheckBoxPreference) findPreference("pref_traffic_overlay");
        if (prefTrafficOverlay != null) {
            // Both map entries are removed when the Play Services check fails, because they only
            // affect the map.
            if (!Utils.ifDeviceHasGooglePlayServices(getActivity())) {
                getPreferenceScreen().removePreference(prefTrafficOverlay);
            } else {
                prefTrafficOverlay.setChecked(mPreferences.getTrafficOverlay());
                prefTrafficOverlay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean trafficOverlayEnabled = (boolean) newValue;
                        mPreferences.setTrafficOverlay(trafficOverlayEnabled);
                        // After the new setting is saved, the session is told so the map can apply
                        // the change.
                        mSession.sendMessage(Messages.TRAFFIC_OVERLAY_UPDATED, 0, 0, null);
                        return true;
                    }
                });
            }
        }

        final ListPreference prefMapType = (ListPreference) findPreference("pref_map_type");
        if (prefMapType != null) {
            if (!Utils.ifDeviceHasGooglePlayServices(getActivity())) {
                getPreferenceScreen().removePreference(prefMapType);
            } else {
                // The stored map type is turned into a list index; for example, a stored type of 4
                // gives index 2, so entries[2] becomes the summary and the selected value.
                int mapType = convertGoogleMapTypeToIndex(mPreferences.getMapType());
                prefMapType.setSummary(prefMapType.getEntries()[mapType]);
                prefMapType.setValueIndex(convertGoogleMapTypeToIndex(mPreferences.getMapType()));
                prefMapType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The chosen value is found by its index in the list and stored as a map
                        // type; for example, index 1 is stored as 2, and a value that is not found
                        // (-1) falls to the default type 1.
                        int index = prefMapType.findIndexOfValue((String) newValue);
                        mPreferences.setMapType(convertIndexToGoogleMapType(index));
                        prefMapType.setSummary(prefMapType.getEntries()[index].toString());
                        mSession.sendMessage(Messages.MAP_TYPE_UPDATED, 0, 0, null);
                        return true;
                    }
                });
            }
        }
    }


    /**
     * Also called again whenever the session reports channel properties, which resets the title,
     * clears the summary and replaces the click listener.
     */
    private void initSelectTalkGroupsPreference() {
        final Preference prefTalkGroupSelection = findPreference("pref_select_groups");
        prefTalkGroupSelection.setTitle(R.string.settings_talkgroup_selection);
        prefTalkGroupSelection.setSummary("");
        prefTalkGroupSelection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click takes a fresh copy of the channels and sorts it by name, so the
                // dialog rows, the names and the state arrays all share one index order.
                final WtcClientChannel[] allChannels = mSession.getClient().getChannelManager().getAllChannelsListCopy();
                Arrays.sort(allChannels, new ChannelComparator());
                // oldActivatedStates holds the committed choice and newActivatedStates holds the
                // live choice; the dialog reads and writes newActivatedStates directly as boxes
                // are ticked.
                final boolean[] oldActivatedStates = new boolean[allChannels.length];
                final boolean[] newActivatedStates = new boolean[allChannels.length];
                final CharSequence[] allGroupsNames = new CharSequence[allChannels.length];
                final WtcpChannelIdList activatedChannels = new WtcpChannelIdList();
                final WtcpChannelIdList deactivatedChannels = new WtcpChannelIdList();
                for (int i = 0; i < allChannels.length; i++) {
                    WtcClientChannel channel = allChannels[i];
                    allGroupsNames[i] = channel.getName();
                    oldActivatedStates[i] = channel.isActivated();
                    newActivatedStates[i] = channel.isActivated();
                }
                final android.app.AlertDialog.Builder talkGroupSelectionPreferenceDialog = new android.app.AlertDialog.Builder(getActivity());
                // The builder is kept as well as the dialog because the error prompt calls show()
                // on it again, which builds a new dialog from the same names and the same state
                // array.
                final AlertDialog activationDialog = talkGroupSelectionPreferenceDialog.setMultiChoiceItems(allGroupsNames, newActivatedStates, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        newActivatedStates[which] = isChecked;
                    }
                })
                        .setTitle(R.string.settings_talkgroup_selection_title)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // if they selected too many or too few, tell them, make them fix it
                                int selectedGroupsCount = 0;
                                int i;
                                // Counts the ticked channels so the count can be checked against
                                // the configured minimum and maximum.
                                for (i = 0; i < newActivatedStates.length; i++) {
                                    if (newActivatedStates[i])
                                        selectedGroupsCount++;
                                }

                                // For example, with a minimum of 1 and a maximum of 3, ticking 5
                                // shows the maximum message with 3, and ticking 0 shows the
                                // minimum message with 1.
                                if ((selectedGroupsCount > mPreferences.getChannelsToActivateMax()) || (selectedGroupsCount < mPreferences.getChannelsToActivateMin())) {
                                    // too many or too few selected
                                    int errorMessageId = R.string.settings_talkgroup_select_maximum;
                                    if (selectedGroupsCount > mPreferences.getChannelsToActivateMax())
                                        errorMessageId = R.string.settings_talkgroup_select_maximum;
                                    else
                                        errorMessageId = R.string.settings_talkgroup_select_minimum;

                                    int minmax;
                                    if (selectedGroupsCount > mPreferences.getChannelsToActivateMax())
                                        minmax = mPreferences.getChannelsToActivateMax();
                                    else
                                        minmax = mPreferences.getChannelsToActivateMin();

                                    android.app.AlertDialog.Builder tooManyGroupsSelectedDialog = new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.settings_talkgroup_select_count, selectedGroupsCount))
                                            .setMessage(getResources().getString(errorMessageId, minmax))
                                            .setPositiveButton(R.string.settings_talkgroup_select_button, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogarg, int whichButtonarg) {
                                                    dialogarg.dismiss();
                                                    // Reopens a new selection dialog from the saved
                                                    // builder after the error is dismissed.
                                                    talkGroupSelectionPreferenceDialog.show();
                                                }
                                            });
                                    if (selectedGroupsCount < mPreferences.getChannelsToActivateMin())
                                        mSession.getAnalytics().sendZeroGroupsSelected();
                                    else if (selectedGroupsCount > mPreferences.getChannelsToActivateMin())
                                        mSession.getAnalytics().sendTooManyGroupsSelected();
                                    // The live choice is reset to the committed one before the
                                    // error dialog opens, so the reopened selection dialog shows
                                    // the last accepted state and not the rejected one.
                                    for (i = 0; i < oldActivatedStates.length; i++) {
                                        newActivatedStates[i] = oldActivatedStates[i];
                                    }
                                    tooManyGroupsSelectedDialog.create().show();
                                } else {
                                    // actually activate channels
                                    for (i = 0; i < newActivatedStates.length; i++) {
                                        WtcClientChannel channel = allChannels[i];
                                        boolean isActive = newActivatedStates[i];
                                        // The stored per-channel model is looked up by session id;
                                        // if there is none, a new model is built from the live
                                        // channel so the sign-in flag can still be saved.
                                        WaveChannelModel preferenceChannel = mPreferences.getChannel(channel.getIdSession().value);
                                        if (preferenceChannel == null) {
                                            WtcLog.info(CHANNEL_ACTIVATION_TAG, "preferenceChannel == null : creating new WaveChannelModel");
                                            preferenceChannel = new WaveChannelModel(channel);
                                        }
                                        if (isActive) { //toggled to activate
                                            activatedChannels.addElement(channel.getIdSession());
                                            mData.addActivatedTalkgroupRequestedBySettings(channel.getName());
                                            WtcLog.info(CHANNEL_ACTIVATION_TAG, "preferenceChannel=" + preferenceChannel.getName() + ": setDoNotActivateOnSignIn(false)");
                                            // An activated channel is cleared for activation at
                                            // sign-in; a deactivated one below is marked not to
                                            // activate at sign-in.
                                            preferenceChannel.setDoNotActivateOnSignin(false);
                                            mPreferences.saveChannel(preferenceChannel);
                                        } else {
                                            deactivatedChannels.addElement(channel.getIdSession());
                                            mData.addDeactivateTalkgroupRequestedBySettings(channel.getName());
                                            WtcLog.info(CHANNEL_ACTIVATION_TAG, "preferenceChannel=" + preferenceChannel.getName() + ": setDoNotActivateOnSignIn(true)");
                                            preferenceChannel.setDoNotActivateOnSignin(true);
                                            mPreferences.saveChannel(preferenceChannel);
                                        }
                                    }
                                    // The session is given the full list of requested channels
                                    // before any activate request is sent.
                                    mSession.setActivatingOrActivatedChannels(activatedChannels);
                                    if (deactivatedChannels.size() > 0) {
                                        // Deactivation is requested before activation, and an
                                        // empty list produces no request.
                                        mSession.getChannelManager().getClientChannelManager().activate(deactivatedChannels, false);
                                    }
                                    if (activatedChannels.size() > 0) {
                                        mSession.getChannelManager().getClientChannelManager().activate(activatedChannels, true);
                                    }
                                    // Makes the committed state match what was just applied.
                                    for (i = 0; i < newActivatedStates.length; i++) {
                                        oldActivatedStates[i] = newActivatedStates[i];
                                    }
                                    // Clears this flag once the user has committed a manual talk
                                    // group choice.
                                    mPreferences.setActivateMaxChannels(false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel throws away the live changes so a later show from the
                                // builder starts from the committed state.
                                for (int i = 0; i < oldActivatedStates.length; i++) {
                                    newActivatedStates[i] = oldActivatedStates[i];
                                }
                                dialog.cancel();
                            }
                        })
                        .create();

                activationDialog.show();

                // From API level M on, every scroll event refreshes the drawable state of each
                // visible CheckedTextView row, so the check marks are redrawn from each row's
                // checked state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final ListView listView = activationDialog.getListView();
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            final int childCount = view.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                final View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView) {
                                    ((CheckedTextView) v).refreshDrawableState();
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            final int childCount = view.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                final View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView) {
                                    ((CheckedTextView) v).refreshDrawableState();
                                }
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    private void initScreenOrientation(final Activity activity) {
        ListPreference prefScreenOrientation = (ListPreference) findPreference("pref_screen_orientation");
        if (prefScreenOrientation != null) {
            // Only tablets offer the orientation choice; on phones the entry is removed.
            if (ApplicationWave.isTablet(activity)) {
                WtcLog.debug(TAG, "Show screen orientation for tablets");
                prefScreenOrientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // The list value is a numeric string; it is stored, returned to the
                        // settings activity as "orientation_value" with
                        // RESULT_SCREEN_ORIENTATION_CHANGE, and the activity is closed so the
                        // caller can apply it.
                        int orientation = Integer.parseInt((String) o);
                        mPreferences.setScreenOrientation(orientation);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("orientation_value", orientation);
                        activity.setResult(ActivitySettings.RESULT_SCREEN_ORIENTATION_CHANGE, returnIntent);
                        activity.finish();
                        return true;
                    }
                });
            } else {
                WtcLog.debug(TAG, "Not a tablet, do not show screen orientation pref for phones");
                getPreferenceScreen().removePreference(prefScreenOrientation);
            }
        } else {
            // Reached only when the XML has no orientation entry.
            Log.i(TAG, "prefScreenOrientation is null");
        }
    }

    /**
     * Maps each channel name to its id as a string; if two channels share a name, the later one in
     * the sorted list replaces the earlier one.
     */
    private HashMap<String, String> getMapOfAllGroupNamesAndIds() {
        final Enumeration allGroups = mSession.getChannelManager().getAllChannelsInfosSorted().elements();
        final HashMap<String, String> allGroupsMap = new HashMap<String, String>();

        while (allGroups.hasMoreElements()) {
            final WtcpChannelInfo groupInfo = (WtcpChannelInfo) allGroups.nextElement();
            allGroupsMap.put(groupInfo.name, String.valueOf(groupInfo.id));
        }

        return allGroupsMap;
    }

    /**
     * Returns the activation state of each channel in case-sensitive name order, looking each
     * channel up by the id parsed back from the map; a channel that cannot be found stays false.
     */
    private boolean[] getArrayOfGroupActivationStates(final HashMap<String, String> allGroupsMap) {
        final String[] mapKeySet = allGroupsMap.keySet().toArray(new String[allGroupsMap.size()]);
        Arrays.sort(mapKeySet);

        final boolean[] activeGroups = new boolean[mapKeySet.length];

        for (int i = 0; i < mapKeySet.length; i++) {
            final WtcClientChannel channel = mSession.getChannelManager().getChannel(Integer.valueOf(allGroupsMap.get(mapKeySet[i])));
            if (channel != null) {
                activeGroups[i] = channel.isActivated();
            }
        }

        return activeGroups;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the handler again so session messages reach this screen after it returns to the
        // front.
        mSession.attach(mHandler);
        mPreferences.setAppIsBackgrounded(false);
        // Refreshes the action bar subtitle from the debug setting each time the screen resumes.
        invalidateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the app as backgrounded while this screen is paused; onResume clears the flag.
        mPreferences.setAppIsBackgrounded(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops session messages from reaching this fragment once it is no longer visible.
        mSession.detach(mHandler);
    }

    private void invalidateTitle() {
        // The host activity must be an ActionBarActivity, or this cast fails.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        Utils.showSubtitle(activity.getSupportActionBar(), mPreferences.getDebugEnabled());
    }

    /**
     * Reverses convertGoogleMapTypeToIndex for indexes 0 to 2; any other index, including -1,
     * gives 1.
     */
    private int convertIndexToGoogleMapType(int index) {
        switch (index) {
            case 1:
                return 2;

            case 2:
                return 4;

            default:
                return 1;

        }
    }

    /**
     * Any stored type other than 2 or 4 maps to index 0, so an unknown type selects the first list
     * entry.
     */
    private int convertGoogleMapTypeToIndex(int mapType) {
        switch (mapType) {
            case 2:
                return 1;

            case 4:
                return 2;

            default:
                return 0;

        }
    }

    private void selectProfile() {
        final String selectedProfileId = mPreferences.getSelectedProfileId();
        // The dialog receives the same sorted profile list that initProfilePreference uses,
        // together with the selected id.
        final WtcpProfileInfoList profiles = mSession.getLastStartConnectInfo().getProfilesSorted();
        FragmentDialogSelectProfile dialogSelectProfile = new FragmentDialogSelectProfile();
        dialogSelectProfile.setArguments(profiles, selectedProfileId);
        String FRAGMENT_DIALOG_SELECT_PROFILE = "fragment_dialog_select_profile";
        dialogSelectProfile.show(getFragmentManager(), FRAGMENT_DIALOG_SELECT_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers the Bluetooth enable request sent by the push-to-talk click listener.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.wtf("result", "result reached");
                mSession.setAdapter(BluetoothAdapter.getDefaultAdapter());
            } else {
                // If the user refuses, push-to-talk is turned off and the session is told the
                // connection failed; that message comes back to handleMessage and clears the saved
                // device.
                mPreferences.setUseBluetoothPttEnabled(false);
                mSession.sendMessage(Messages.BLUETOOTH_CONNECTION_FAIL, 0, 0, null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.CHANNEL_PROPERTIES:
                // Rebuilds the talk group entry when channel properties change.
                initSelectTalkGroupsPreference();
                break;

            case Messages.BLUETOOTH_DEVICE_NOT_LEARNED:
            case Messages.BLUETOOTH_CONNECTION_FAIL:
            case Messages.BLUETOOTH_SET_UP_FAIL:
            case Messages.BLUETOOTH_REMOVE_SUMMARY:
                // Each of these four failure or reset messages clears the summary, turns
                // push-to-talk off, drops the saved device name and address, and asks the session
                // to show its failure dialog.
                prefBluetoothEnabled.setSummary("");
                mPreferences.setUseBluetoothPttEnabled(false);
                mPreferences.setBluetoothPttDevice(null);
                mPreferences.setBluetoothPttDeviceAddress(null);
                mSession.sendMessage(Messages.BLUETOOTH_SHOW_FAILED_DIALOG, 0, 0, null);
                // The local failure dialog appears only when the message code is not 808 and
                // either a Bluetooth manager exists and is not learning, or the API level is below
                // JELLY_BEAN_MR2.
                if (msg.what != 808
                        && ((mSession.getBluetoothManager() != null
                        && !mSession.getBluetoothManager().getIsLearning())
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                    setAndShowDialog(
                            mApplication.getString(R.string.settings_bluetooth_device),
                            mApplication.getString(R.string.bluetooth_connect_fail),
                            null, mApplication.getString(R.string.cancel),
                            null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                break;

            case Messages.BLUETOOTH_SCAN_DEVICE_SELECTED:
                // The session posts the device chosen in the scan dialog as the message object.
                BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                handleBluetoothDevicePreference(bluetoothDevice);
                break;

            case Messages.BLUETOOTH_SET_SUMMARY:
                // Shows the device name that was just stored in preferences.
                prefBluetoothEnabled.setSummary(mPreferences.getBluetoothPttDevice());
                break;

            default:
                break;
        }
    }

    private void handleBluetoothDevicePreference(BluetoothDevice bluetoothDevice) {
        // A null device is ignored; otherwise a helper built from the session, preferences and
        // this fragment tries to connect the bonded device for push-to-talk.
        if (bluetoothDevice != null) {
            BluetoothHelper helper = new BluetoothHelper(mPreferences, mSession, bluetoothDevice, mApplication, getActivity(), this);
            helper.setBluetoothDevice(bluetoothDevice);
            helper.setFragment(this);
            helper.connectBondedDeviceToPTTManager();
        }
    }

    @SuppressWarnings("deprecation")
    public void setAndShowDialog(String title, String message,
            String positive, String negative,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnClickListener cancelLis) {
        // Any dialog shown earlier is dismissed first, so only one is tracked at a time.
        if (mCurrentDialog != null)
            mCurrentDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title, message or button text leaves that part out; each listener is used only
        // when its button text is given.
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);
        if (positive != null)
            builder.setPositiveButton(positive, clickListener);
        if (negative != null)
            builder.setNegativeButton(negative, cancelLis);
        mCurrentDialog = builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still open so it does not outlive the fragment.
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }
    }

    private class ChannelComparator implements Comparator<WtcClientChannel> {
        @Override
        public int compare(WtcClientChannel lhs, WtcClientChannel rhs) {
            // Sorts by name ignoring case, so "alpha" comes before "Bravo".
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
