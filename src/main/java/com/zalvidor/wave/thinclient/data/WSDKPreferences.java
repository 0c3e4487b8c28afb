/*
 * Stores the app's settings in Android SharedPreferences files and offers typed getters and
 * setters over them. All reads and writes go through static helpers that open a private
 * preferences file by name, write synchronously with commit and then notify a shared BackupManager
 * that is created on first use. Settings live in three base files: app-wide, user, and user
 * channels. Many per-user settings put mPersistID in front of the file name; setServer rebuilds
 * that prefix from the server and user ids, so it has to run before per-user values reach their
 * own file. Username, password and server strings are encrypted through WSDKCrypto on write and
 * decrypted on read, and a flag per field in the app file records which are encrypted. Channels,
 * the selected endpoint and the selected address book entry are stored as JSON strings and turned
 * back into model objects; entries that fail to parse come back as null or are skipped.
 */
package com.zalvidor.wave.thinclient.data;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share storage through the static helpers and the static sBackupManager. Each instance
 * keeps its own mPersistID, user and server ids and listener, so two instances can address
 * different per-user files at the same time.
 */
public class WSDKPreferences {

    /**
     * Rebuilds the file-name prefix from the current user and server ids through
     * PersistenceIDGenerator. Values written under the previous prefix stay in the old files and
     * are not moved.
     */
    private void updatePersistID() {
        mPersistID = PersistenceIDGenerator.getPersistID(mUserId, mServerId);
    }

    /**
     * Callback that resetUser calls after the user and channel files have been cleared. At most
     * one listener is held, and it is set through setResetUserListener.
     */
    public static abstract interface ResetUserListener {
        public abstract void onResetUser();
    }

    /******************* Constructor *******************/

    public WSDKPreferences(Context context) {
        // Checked first because the static helpers dereference the context to open preference
        // files, and every instance method uses the final mContext.
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        // Reads the schema stamp before mContext is assigned, which works because the helpers are
        // static and take the context directly. A missing stamp reads as 0 and is upgraded to 1.
        // Any other mismatch is only logged, and the data is left as it is.
        int storedVersion = getInt(context, FILE_NAME_APP, KEY_WTC_PREFERENCES_VERSION, DEFAULT_WTC_PREFERENCES_VERSION);
        if (storedVersion != WTC_PREFERENCES_VERSION) {
            if (storedVersion == DEFAULT_WTC_PREFERENCES_VERSION) {
                putInt(context, FILE_NAME_APP, KEY_WTC_PREFERENCES_VERSION, WTC_PREFERENCES_VERSION);
            } else {
                WtcLog.warn(TAG, "Unhandled update to preferences. Restoration may fail.");
            }
        }
        mContext = context;

        // Compares the channel schema number from WtcUtilsPlatform.getMetaDataInt with the one
        // last stored under the same key name in the app file. Example: stored 0 and metadata 2
        // clears the unprefixed channels file and stores 2. Stored 3 and metadata 2 clears nothing
        // but still overwrites the stamp with 2, because the put runs in every case.
        int channelsVersion = WtcUtilsPlatform.getMetaDataInt(mContext, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, DEFAULT_PREFERENCES_VERSION_CHANNELS);
        int prevChannelsVersion = this.getPreferencesVersionChannels();
        if (prevChannelsVersion < channelsVersion) {
            // Delete channels if they're out of sync
            clear(mContext, FILE_NAME_USER_CHANNELS);
        }
        putInt(mContext, FILE_NAME_APP, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, channelsVersion);

        // Force all channel to be active and use min and max channels instead.
        mActivateMaxChannels = true;

        // The limits are read once into final fields. The getters return these cached values, and
        // nothing writes them to a preferences file.
        mChannelsToActivateMax = WtcUtilsPlatform.getMetaDataInt(mContext, APP_META_DATA_CHANNELS_TO_ACTIVATE_MAX, DEFAULT_CHANNELS_TO_ACTIVATE_MAX);
        mChannelsToActivateMin = WtcUtilsPlatform.getMetaDataInt(mContext, APP_META_DATA_CHANNELS_TO_ACTIVATE_MIN, DEFAULT_CHANNELS_TO_ACTIVATE_MIN);
    }

    /******************* Fields & Types *******************/

    private static final String TAG = WtcLog.TAG(WSDKPreferences.class);

    /**
     * App-wide file. It also holds the encryption flags, the schema stamps and the debug flag, and
     * within this class only clearAll clears it.
     */
    public static final String FILE_NAME_APP = "pref_file_app";

    /**
     * Base name of the user file. Per-user settings use mPersistID plus this name and the others
     * use it directly; while mPersistID is empty, both resolve to the same file.
     */
    public static final String FILE_NAME_USER = "pref_file_user";

    /**
     * Holds one JSON string per channel, keyed by the channel id written as decimal text.
     */
    public static final String FILE_NAME_USER_CHANNELS = "pref_file_user_channels";

    /**
     * Candidate cloud domains. Only the first entry is used here, as the default that
     * getCloudConnectDomain returns.
     */
    public static final String[] CLOUDCONNECT = {"primary.example", "perf.service.example", "provisioning.service.example",
            "sandbox.service.example", "preprod.service.example"};

    public static final String DEFAULT_PREFERENCES_CLOUDCONNECT = CLOUDCONNECT[0];

    /**
     * Schema stamp for the whole set of files. A value of 0 means no stamp is stored yet, which
     * lets the constructor tell a first run apart from a different stored version.
     */
    private static final String KEY_WTC_PREFERENCES_VERSION = "pref_version";
    private static final int WTC_PREFERENCES_VERSION = 1;
    private static final int DEFAULT_WTC_PREFERENCES_VERSION = 0;

    protected static final String KEY_CLOUDCONNECT = "pref_user_cloudconnect";

    private static final String KEY_APP_DEBUG_ENABLED = "pref_app_debug_enabled";
    public static final boolean DEFAULT_DEBUG_ENABLED = false;
    public static final boolean DEFAULT_DEBUG_SPEAK_ENABLED = false;
    public static final boolean DEFAULT_DEBUG_SPEAK_REACHABILITY_ENABLED = false;

    private static final String KEY_USER_TYPE = "pref_user_type";
    public static final int USER_TYPE_NONE = 0; // Not yet determined
    public static final int USER_TYPE_ONCLOUD = 1; // Cloud user
    public static final int USER_TYPE_ENTERPRISE = 2; // Enterprise user
    public static final int DEFAULT_USER_TYPE = USER_TYPE_NONE; // Default user
    // type is not
    // yet determined

    protected static final String KEY_USER_USERNAME = "pref_user_username";
    public static final String DEFAULT_USERNAME = "";

    protected static final String KEY_USER_PASSWORD = "pref_user_password";
    public static final String DEFAULT_PASSWORD = "";
    public static final boolean DEFAULT_PASSWORD_ENCRYPTED = false;
    protected static final String KEY_USER_REMEMBER_ME = "pref_user_remember_me";
    public static final boolean DEFAULT_REMEMBER_ME = false;
    private static final String KEY_USER_REMEMBER_PASSWORD = "pref_user_remember_password";
    public static final boolean DEFAULT_REMEMBER_PASSWORD = true;

    /**
     * Prefix of the per-field encryption flag. The field key is appended, for example giving
     * pref_user_password_encrypted-pref_user_server, and the flag is always kept in the app file,
     * whichever file holds the value.
     */
    private static final String KEY_USER_PASSWORD_ENCRYPTED = "pref_user_password_encrypted-";

    protected static final String KEY_USER_SERVER = "pref_user_server";
    public static final String DEFAULT_SERVER = "";

    private static final String KEY_USER_HAS_SIGNED_IN_SUCCESSFULY = "pref_user_has_signed_in_successfully";
    public static final boolean DEFAULT_HAS_SIGNED_IN_SUCCESSFULLY = false;

    public static final String KEY_VALID_LOG_IN = "validLogin";
    public static final boolean DEFAULT_VALID_LOGIN = false;

    public static final String KEY_LOGOUT_COMPLETED = "logout_completed";
    public static final boolean DEFAULT_LOGOUT_COMPLETED = false;

    private static final String KEY_COLLAPSE_SERVER_ADDRESS = "pref_collapse_server_address";
    public static final boolean DEFAULT_COLLAPSE_SERVER_ADDRESS = false;

    /**
     * Used both as the metadata name read in the constructor and as the key under which the last
     * seen value is stored in the app file.
     */
    public static final String APP_META_DATA_PREFERENCES_VERSION_CHANNELS = "preferencesVersionChannels";
    public static final int DEFAULT_PREFERENCES_VERSION_CHANNELS = 0;

    public static final String APP_META_DATA_ACTIVATE_ALL_CHANNELS = "activateAllChannels";
    public static final boolean DEFAULT_ACTIVATE_ALL_CHANNELS = false;

    public static final String APP_META_DATA_CHANNELS_TO_ACTIVATE_MAX = "channelsToActivateMax";
    public static final int DEFAULT_CHANNELS_TO_ACTIVATE_MAX = 16;

    public static final String APP_META_DATA_CHANNELS_TO_ACTIVATE_MIN = "channelsToActivateMin";
    public static final int DEFAULT_CHANNELS_TO_ACTIVATE_MIN = 1;
    /**
     * The default number of channels to inactivate
     */
    public static final int DEFAULT_NUMBER_CHANNELS_MUTED = 0;
    /**
     * The default total number of channels for a user
     */
    public static final int DEFAULT_NUMBER_CHANNELS = 25;

    /*********************************************
     * Selections
     *********************************************/
    private static final String KEY_USER_SELECTED_PROFILE = "pref_user_selected_profile";
    public static final String DEFAULT_SELECTED_PROFILE_ID = "";

    private static final String KEY_USER_SELECTED_CHANNEL_ID = "pref_user_selected_channel_id";
    /**
     * -1 means no channel is selected. setSelectedChannel also stores it for a null channel, and
     * getChannel then looks up the key -1.
     */
    public static final int DEFAULT_SELECTED_CHANNEL_ID = -1;

    private static final String KEY_USER_SELECTED_ENDPOINT = "pref_user_selected_endpoint";

    private static final String KEY_USER_SELECTED_ADDRESS_BOOK_ENTRY = "pref_user_selected_address_book_entry";

    /*********************************************
     * Map
     *********************************************/
    private static final String KEY_SHOW_PIN_DETAILS = "pref_show_pin_details";
    public static final boolean DEFAULT_SHOW_PIN_DETAILS = false;

    private static final String KEY_MAP_TYPE = "pref_map_type";
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 3;
    public static final int DEFAULT_MAP_TYPE = MAP_TYPE_NORMAL;

    private static final String KEY_TRAFFIC_OVERLAY = "pref_traffic_overlay_enabled";
    public static final boolean DEFAULT_TRAFFIC_OVERLAY = false;

    /*********************************************
     * Location Sharing
     *********************************************/
    private static final String KEY_USER_LOCATION_SHARING_ENABLED = "pref_user_location_sharing_enabled";
    public static final boolean DEFAULT_LOCATION_SHARING_ENABLED = false;

    private static final String KEY_USER_LOCATION_SHARING_INTERVAL_MS = "pref_user_location_sharing_interval_ms";
    /**
     * Interval in milliseconds; the default equals LOCATION_SHARING_INTERVAL_1_MINUTE.
     */
    public static final int DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS = 60000;

    public static final int LOCATION_SHARING_INTERVAL_5_SECONDS = 5000;
    public static final int LOCATION_SHARING_INTERVAL_1_MINUTE = 60000;

    /*********************************************
     * Text Notifications
     *********************************************/
    private static final String KEY_USER_TEXT_NOTIFICATIONS_BACKGROUND = "pref_user_text_notifications_background";
    public static final boolean DEFAULT_TEXT_NOTIFICATIONS_BACKGROUND_ENABLED = true;

    private static final String KEY_USER_TEXT_NOTIFICATIONS_FOREGROUND = "pref_user_text_notifications_foreground";
    public static final boolean DEFAULT_TEXT_NOTIFICATIONS_FOREGROUND_ENABLED = false;

    /*********************************************
     * Audio Gain Level
     *********************************************/
    public static final String KEY_AUDIO_GAIN_LEVEL = "pref_audio_gain_level";
    public static final int DEFAULT_AUDIO_GAIN_LEVEL = 300;

    private static final String KEY_GROUP_CALL_INCOMING_GAIN = "pref_group_call_incoming_gain";
    public static final int DEFAULT_GROUP_CALL_INCOMING_GAIN = 100;

    private static final String KEY_GRANT_SOUND_GAIN = "pref_grant_sound_gain";
    public static final int DEFAULT_GRANT_SOUND_GAIN = 100;

    /**
     * Get the Bluetooth PTT device name from preferences.
     *
     * @return the Bluetooth PTT device name or an empty string if not set.
     */
    public String getBluetoothPttDevice() {
        // Never returns null: getString turns the null default into an empty string.
        return getString(mContext, FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_DEVICE, DEFAULT_BLUETOOTH_PTT_DEVICE);
    }

    /**
     * Save the Bluetooth PTT device name
     *
     * @param deviceName the Bluetooth PTT device name
     */
    public void setBluetoothPttDevice(String deviceName) {
        // Passing null, as resetBluetoothPreferences does, hands null to the editor through
        // putString, and SharedPreferences treats that as removing the key.
        putString(mContext, FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_DEVICE, deviceName);
    }

    /**
     * Get the Bluetooth PTT device address from preferences.
     *
     * @return the Bluetooth PTT device address or an empty string if not set.
     */
    public String getBluetoothPttDeviceAddress() {
        return getString(mContext, FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_DEVICE_ADDRESS, DEFAULT_BLUETOOTH_PTT_DEVICE_ADDRESS);
    }

    /**
     * Save the Bluetooth PTT device address
     *
     * @param deviceAddress the Bluetooth PTT device address
     */
    public void setBluetoothPttDeviceAddress(String deviceAddress) {
        putString(mContext, FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_DEVICE_ADDRESS, deviceAddress);
    }

    /**
     * Clear Bluetooth Preferences
     */
    public void resetBluetoothPreferences() {
        // The device name and address sit in the shared app file, while the enabled flag is in
        // mPersistID plus the app file. The flag is therefore reset only for the current prefix.
        setBluetoothPttDevice(DEFAULT_BLUETOOTH_PTT_DEVICE);
        setBluetoothPttDeviceAddress(DEFAULT_BLUETOOTH_PTT_DEVICE_ADDRESS);
        setUseBluetoothPttEnabled(DEFAULT_USE_BLUETOOTH_PTT_ENABLED);
    }

    /**
     * Set the group call incoming gain value
     *
     * @param gain the value of the gain
     */
    public void setGroupCallIncomingGain(int gain) {
        // Stored per user, so the value follows the current mPersistID. Before setServer has run,
        // it lands in the unprefixed user file.
        putInt(mContext, mPersistID + FILE_NAME_USER, KEY_GROUP_CALL_INCOMING_GAIN, gain);
    }

    /**
     * Retrieve group call incoming gain value
     *
     * @return the value of the gain
     */
    public int getGroupCallIncomingGain() {
        return getInt(mContext, mPersistID + FILE_NAME_USER, KEY_GROUP_CALL_INCOMING_GAIN, DEFAULT_GROUP_CALL_INCOMING_GAIN);
    }

    /**
     * Set the grant sound gain value
     *
     * @param gain the value of the gain
     */
    public void setGrantSoundGain(int gain) {
        putInt(mContext, mPersistID + FILE_NAME_USER, KEY_GRANT_SOUND_GAIN, gain);
    }

    /**
     * Retrieve grant sound gain value
     *
     * @return the value of the gain
     */
    public int getGrantSoundGain() {
        return getInt(mContext, mPersistID + FILE_NAME_USER, KEY_GRANT_SOUND_GAIN, DEFAULT_GRANT_SOUND_GAIN);
    }

    /********************
     * PTT Position
     ********************/
    private static final String KEY_BIG_PTT = "pref_big_ptt";
    public static final boolean DEFAULT_BIG_PTT = false;

    public boolean getBigPTT() {
        return getBoolean(mContext, FILE_NAME_APP, KEY_BIG_PTT, DEFAULT_BIG_PTT);
    }

    public void setBigPTT(boolean big) {
        putBoolean(mContext, FILE_NAME_APP, KEY_BIG_PTT, big);
    }

    public Set<String> getSupportedBluetoothDevices() {
        // Returns the static default set when nothing is stored, so in that case every caller gets
        // the same object.
        return getPrivatePreferences(mContext, FILE_NAME_APP).getStringSet(KEY_SUPPORTED_BLUETOOTH_DEVICES, DEFAULT_SUPPORTED_BLUETOOTH_DEVICES);
    }

    public void setSupportedBluetoothDevices(Set<String> devices) {
        // Writes with apply, which returns before the data reaches disk. It bypasses the put
        // helpers, so no dataChanged call is made for this key.
        getPrivatePreferences(mContext, FILE_NAME_APP).edit().putStringSet(KEY_SUPPORTED_BLUETOOTH_DEVICES, devices).apply();
    }

    public Set<String> getDefaultSupportedBluetoothLowEnergy() {
        return getPrivatePreferences(mContext, FILE_NAME_APP).getStringSet(KEY_SUPPORTED_LOW_ENERGY, DEFAULT_SUPPORTED_BLUETOOTH_LOW_ENERGY);
    }

    public void setSupportedBluetoothLowEnergy(Set<String> devices) {
        // Same path as setSupportedBluetoothDevices: an asynchronous apply with no backup
        // notification.
        getPrivatePreferences(mContext, FILE_NAME_APP).edit().putStringSet(KEY_SUPPORTED_LOW_ENERGY, devices).apply();
    }

    public boolean getValidLogin() {
        // Reads the unprefixed user file, so the flag is shared by every user and server pair and
        // is removed by resetUser.
        return getBoolean(mContext, FILE_NAME_USER, KEY_VALID_LOG_IN, DEFAULT_VALID_LOGIN);
    }

    public void setValidLogin(boolean loggedIn) {
        putBoolean(mContext, FILE_NAME_USER, KEY_VALID_LOG_IN, loggedIn);
    }

    public int getPreferencesVersionChannels() {
        // Reads the stamp the constructor writes under the metadata name. An absent stamp means 0,
        // so any positive metadata value causes the channels file to be cleared.
        return getInt(mContext, FILE_NAME_APP, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, DEFAULT_PREFERENCES_VERSION_CHANNELS);
    }

    /*********************************************
     * Bluetooth PTT
     *********************************************/
    private static final String KEY_USER_BLUETOOTH_PTT_DEVICE = "pref_user_bluetooth_ptt_device";
    private static final String KEY_USER_BLUETOOTH_PTT_DEVICE_ADDRESS = "pref_user_bluetooth_ptt_device_address";
    private static final String KEY_USER_BLUETOOTH_PTT_ENABLED = "pref_user_bluetooth_ptt_enabled";
    public static final boolean DEFAULT_USE_BLUETOOTH_PTT_ENABLED = false;
    private static final String KEY_SUPPORTED_BLUETOOTH_DEVICES = "pref_supported_bluetooth_devices";
    private static final String KEY_SUPPORTED_LOW_ENERGY = "pref_supported_bluetooth_low_energy_devices";

    public static final String DEFAULT_BLUETOOTH_PTT_DEVICE = null;

    public static final String DEFAULT_BLUETOOTH_PTT_DEVICE_ADDRESS = null;

    /**
     * Set of Bluetooth PTT devices supported by this application.
     * These can be user edited.
     */
    private static final String[] BLUETOOTH_ARRAY = new String[]{
            "Savox BTR-155", "Savox BTR-1", "Blucomm PTT", "LMIC", "Savox BTH-101", "Savox BTH-1"
    };

    /**
     * Set of Bluetooth Low Energy PTT devices supported by this application.
     */
    private static final String[] BLUETOOTH_LOW_ENERGY_ARRAY = new String[]{
            "PTT-Z", "Milicom PTT Button", "PTT-600-AZ"
    };

    /**
     * Set of Bluetooth PTT devices supported by this application.
     * These can be user edited.
     */
    public static final Set<String> DEFAULT_SUPPORTED_BLUETOOTH_DEVICES = new HashSet<String>(Arrays.asList(BLUETOOTH_ARRAY));

    /**
     * Set of Bluetooth Low Energy PTT devices supported by this application.
     */
    public static final Set<String> DEFAULT_SUPPORTED_BLUETOOTH_LOW_ENERGY = new HashSet<String>(Arrays.asList(BLUETOOTH_LOW_ENERGY_ARRAY));

    /**
     * Prefix put in front of file names for per-user settings. It starts empty, so those settings
     * resolve to the base files until setServer builds a prefix.
     */
    private String mPersistID = "";
    private ResetUserListener mResetUserListener;
    protected final Context mContext;
    /**
     * Shared across instances and created by the first getPrivatePreferences call, from whichever
     * context comes first. Every put helper calls getPrivatePreferences before dataChanged, so the
     * manager exists by the time it is used.
     */
    protected static BackupManager sBackupManager = null;

    /**
     * Ids fed to PersistenceIDGenerator; they are null until setServer or setUsername assigns
     * them.
     */
    protected String mServerId;
    protected String mUserId;
    /**
     * Set to true by the constructor and kept only in memory, so every new instance starts with it
     * true again.
     */
    protected boolean mActivateMaxChannels;
    protected final int mChannelsToActivateMax;
    protected final int mChannelsToActivateMin;

    /******************* Public Methods *******************/

    private static final String KEY_SCREEN_ORIENTATION = "pref_screen_orientation";

    public void setResetUserListener(ResetUserListener resetUserListener) {
        mResetUserListener = resetUserListener;
    }

    /**
     * Clear all preference files.
     */
    public void clearAll() {
        // Clearing the app file also drops the encryption flags and stamps. resetUser then clears
        // the unprefixed user and channel files and calls the listener. The last call writes debug
        // off into the now empty app file and turns logging off.
        clear(mContext, FILE_NAME_APP);
        resetUser();
        setDebugEnabled(false);
    }

    public boolean getUseBluetoothPttEnabled() {
        // Unlike the device name and address, this flag lives in the prefixed app file, so each
        // user and server pair keeps its own value.
        return getBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_ENABLED, DEFAULT_USE_BLUETOOTH_PTT_ENABLED);
    }

    public void setUseBluetoothPttEnabled(boolean enabled) {
        putBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_BLUETOOTH_PTT_ENABLED, enabled);
    }

    /**
     * Remove all user preferences.
     */
    public void resetUser() {
        // Only the unprefixed files are cleared here; files named with a non-empty mPersistID keep
        // their contents.
        clear(mContext, FILE_NAME_USER);
        clear(mContext, FILE_NAME_USER_CHANNELS);
        // The listener runs after both files are cleared, so it already reads the defaults.
        if (mResetUserListener != null) {
            mResetUserListener.onResetUser();
        }
    }

    public boolean getDebugEnabled() {
        return getBoolean(mContext, FILE_NAME_APP, KEY_APP_DEBUG_ENABLED, DEFAULT_DEBUG_ENABLED);
    }

    public void setDebugEnabled(boolean value) {
        // Stores the flag, then applies it. Enabling prepares logging with the application context
        // rather than the given one, and disabling turns logging off.
        putBoolean(mContext, FILE_NAME_APP, KEY_APP_DEBUG_ENABLED, value);
        WtcLog.setEnabled(value);
        if (value) {
            WtcLog.prepare(mContext.getApplicationContext());
        } else {
            WtcLog.turnOffLogging(false);
        }
    }

    public void setUserType(int value) {
        putInt(mContext, FILE_NAME_APP, KEY_USER_TYPE, value);
    }

    public int getUserType() {
        return getInt(mContext, FILE_NAME_APP, KEY_USER_TYPE, DEFAULT_USER_TYPE);
    }

    public boolean isOnCloudUser() {
        // Only USER_TYPE_ONCLOUD counts; USER_TYPE_NONE and USER_TYPE_ENTERPRISE both give false.
        return getUserType() == USER_TYPE_ONCLOUD;
    }

    public boolean getRememberPassword() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_PASSWORD, DEFAULT_REMEMBER_PASSWORD);
    }

    public void setRememberPassword(boolean value) {
        putBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_PASSWORD, value);
    }

    public boolean getHasSignedInSuccessfully() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_USER_HAS_SIGNED_IN_SUCCESSFULY, DEFAULT_HAS_SIGNED_IN_SUCCESSFULLY);
    }

    public void setHasSignedInSuccessfully(boolean value) {
        putBoolean(mContext, FILE_NAME_USER, KEY_USER_HAS_SIGNED_IN_SUCCESSFULY, value);
    }

    public boolean getCollapseServerAddress() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_COLLAPSE_SERVER_ADDRESS, DEFAULT_COLLAPSE_SERVER_ADDRESS);
    }

    public void setCollapseServerAddress(boolean value) {
        putBoolean(mContext, FILE_NAME_USER, KEY_COLLAPSE_SERVER_ADDRESS, value);
    }

    public boolean getLocationSharingEnabled() {
        return getBoolean(mContext, mPersistID + FILE_NAME_USER, KEY_USER_LOCATION_SHARING_ENABLED,
                DEFAULT_LOCATION_SHARING_ENABLED);
    }

    public void setLocationSharingEnabled(boolean value) {
        putBoolean(mContext, mPersistID + FILE_NAME_USER, KEY_USER_LOCATION_SHARING_ENABLED, value);
    }

    public int getLocationSharingIntervalMs() {
        return getInt(mContext, mPersistID + FILE_NAME_USER, KEY_USER_LOCATION_SHARING_INTERVAL_MS,
                DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS);
    }

    public void setLocationSharingIntervalMs(int value) {
        putInt(mContext, mPersistID + FILE_NAME_USER, KEY_USER_LOCATION_SHARING_INTERVAL_MS, value);
    }

    public String getUsername() {
        return getString(mContext, FILE_NAME_USER, KEY_USER_USERNAME, DEFAULT_USERNAME);
    }

    public void setUsername(String value) {
        // The id is kept in memory for the prefix, but the prefix is rebuilt here only once
        // setServer has produced one. Before that, setServer picks up this id when it runs.
        mUserId = value;
        if (!mPersistID.isEmpty()) {
            updatePersistID();
        }
        // putString encrypts the username because its key is one of the three protected fields.
        putString(mContext, FILE_NAME_USER, KEY_USER_USERNAME, value);
    }

    public String getPassword() {
        // getString decrypts the password when the encryption flag for this field is set.
        return getString(mContext, FILE_NAME_USER, KEY_USER_PASSWORD, DEFAULT_PASSWORD);
    }

    public void setPassword(String value) {
        putString(mContext, FILE_NAME_USER, KEY_USER_PASSWORD, value);
    }

    public String getServer() {
        return getString(mContext, FILE_NAME_USER, KEY_USER_SERVER, DEFAULT_SERVER);
    }

    public void setServer(String value) {
        mServerId = value;
        // Always rebuilds the prefix, so calling setServer after the user id is set is what moves
        // per-user settings to that user and server pair.
        updatePersistID(); //has to be set as it relays on mServerId and mUserId parameters
        putString(mContext, FILE_NAME_USER, KEY_USER_SERVER, value);
    }

    public Boolean getRememberMe() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_ME, DEFAULT_REMEMBER_ME);
    }

    public void setRememberMe(boolean value) {
        putBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_ME, value);
    }

    /**
     * This getter and the next three return fixed values. No preference key backs them, so
     * changing them takes a code change.
     */
    public int getKeyExchangeSize() {
        return 1024;
    }

    public byte getSessionTimeout() {
        return 120;
    }

    public byte getAudioCodec() {
        return 10;
    }

    public byte getAudioScale() {
        return 2;
    }

    public String getSelectedProfileId() {
        return getString(mContext, mPersistID + FILE_NAME_USER, KEY_USER_SELECTED_PROFILE, DEFAULT_SELECTED_PROFILE_ID);
    }

    public void setSelectedProfile(String profileId) {
        putString(mContext, mPersistID + FILE_NAME_USER, KEY_USER_SELECTED_PROFILE, profileId);
    }

    public WaveChannelModel getSelectedChannel() {
        // A missing selection reads as -1, and getChannel then looks up the key -1 in the channels
        // file.
        int id = getInt(mContext, mPersistID + FILE_NAME_USER, KEY_USER_SELECTED_CHANNEL_ID, DEFAULT_SELECTED_CHANNEL_ID);
        return getChannel(id);
    }

    public void setSelectedChannel(WaveChannelModel channel) {
        setSelectedChannel(channel, true);
    }

    public void setSelectedChannel(WaveChannelModel channel, boolean saveChannel) {
        // A null channel stores -1, clearing the selection without touching the channel store.
        int id = (channel == null) ? DEFAULT_SELECTED_CHANNEL_ID : channel.getId();
        putInt(mContext, mPersistID + FILE_NAME_USER, KEY_USER_SELECTED_CHANNEL_ID, id);
        WtcLog.info(TAG, "setSelectedChannel: ChannelID=" + id);
        // With saveChannel false, only the id is recorded. The selection can then point to a
        // channel with no stored JSON, and getSelectedChannel returns null for it.
        if (channel == null || !saveChannel) {
            return;
        }
        // A channel already stored under this id is left as it is; its JSON is not refreshed from
        // the given object.
        WaveChannelModel oldChannel = getChannel(channel.getId());
        if (oldChannel == null) {
            // Only add unknown channel if explicitly requested
            this.saveChannel(channel);
        }
    }

    public WaveChannelModel getChannel(int channelId) {
        // The key is the id as decimal text; for example, channel 7 is stored under 7 in
        // mPersistID plus the channels file. getString turns the null default into an empty
        // string.
        String jsonString = getString(mContext, mPersistID + FILE_NAME_USER_CHANNELS, String.valueOf(channelId), null);
        WaveChannelModel channel = null;
        if (!WtcString.isNullOrEmpty(jsonString)) {
            try {
                // A parse failure is swallowed and null is returned, the same result as a missing
                // entry.
                channel = new WaveChannelModel(jsonString);
            } catch (JSONException e) {
            }
        }
        return channel;
    }

    public void clearChannel(WaveChannelModel channel) {
        if (channel == null) {
            return;
        }
        // Removes only this channel's key, and deleteKey notifies the backup manager.
        deleteKey(mContext, mPersistID + FILE_NAME_USER_CHANNELS, String.valueOf(channel.getId()));
    }

    public void saveChannel(WaveChannelModel channel) {
        if (channel == null) {
            return;
        }
        try {
            // Overwrites any entry with the same id. A serialization error is logged and nothing
            // is written.
            JSONObject jobj = channel.toJsonObject();
            int id = channel.getId();
            String jsonString = jobj.toString();
            putString(mContext, mPersistID + FILE_NAME_USER_CHANNELS, String.valueOf(id), jsonString);
        } catch (JSONException e) {
            WtcLog.error(TAG, "saveChannel: UNEXPECTED EXCEPTION saving channel=" + channel, e);
        }
    }

    public void clearChannels() {
        // Clears the channels file for the current prefix. Unlike resetUser, it does not call the
        // listener.
        clear(mContext, mPersistID + FILE_NAME_USER_CHANNELS);
    }

    public boolean getActivateMaxChannels() {
        return mActivateMaxChannels;
    }

    public void setActivateMaxChannels(boolean activateMaxChannels) {
        mActivateMaxChannels = activateMaxChannels;
    }

    public int getChannelsToActivateMax() {
        return mChannelsToActivateMax;
    }

    public int getChannelsToActivateMin() {
        return mChannelsToActivateMin;
    }

    /**
     * Builds a new map on every call from all entries in the prefixed channels file.
     */
    public Map<Integer, WaveChannelModel> getChannels() {
        SharedPreferences prefs = getPrivatePreferences(mContext, mPersistID + FILE_NAME_USER_CHANNELS);
        Map<String, ?> keyValues = prefs.getAll();
        Set<String> keys = keyValues.keySet();
        Map<Integer, WaveChannelModel> channels = new ConcurrentHashMap<Integer, WaveChannelModel>(keys.size());
        for (String channelId : keys) {
            // saveChannel writes every entry as a string, so toString yields the JSON text.
            String jsonString = keyValues.get(channelId).toString();
            WaveChannelModel channel = null;
            try {
                channel = new WaveChannelModel(jsonString);
            } catch (JSONException e) {
            }
            if (channel != null) {
                // Keyed by the id parsed from the JSON, not by the stored key. If two entries
                // carry the same id, whichever is visited last wins.
                channels.put(channel.getId(), channel);
            }
        }
        return channels;
    }

    public WaveEndpointModel getSelectedEndpoint() {
        // An empty string means no selection. setSelectedEndpoint writes it for null and on a
        // serialization failure, so both cases read back as null.
        String jsonString = getString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ENDPOINT, "");
        WaveEndpointModel endpoint = null;
        if (!WtcString.isNullOrEmpty(jsonString)) {
            try {
                endpoint = new WaveEndpointModel(jsonString);
            } catch (JSONException e) {
            }
        }
        return endpoint;
    }

    public void setSelectedEndpoint(WaveEndpointModel endpoint) {
        String jsonString = "";
        if (endpoint != null) {
            try {
                JSONObject jobj = endpoint.toJsonObject();
                jsonString = jobj.toString();
            } catch (JSONException e) {
                WtcLog.error(TAG, "setSelectedEndpoint: UNEXPECTED EXCEPTION saving endpoint=" + endpoint, e);
            }
        }
        // Written even when serialization failed; the empty string then erases the previous
        // selection.
        putString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ENDPOINT, jsonString);
        String s = (endpoint != null) ? endpoint.toString() : "null";
        WtcLog.info(TAG, "setSelectedEndpoint: WaveEndpointModel=" + s);
    }

    public WaveAddressBookItemModel getSelectedAddressBookEntry() {
        // The empty default reads back as null, the same as an unparseable entry.
        String jsonString = getString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ADDRESS_BOOK_ENTRY, DEFAULT_SELECTED_PROFILE_ID);
        WaveAddressBookItemModel endpoint = null;
        if (!WtcString.isNullOrEmpty(jsonString)) {
            try {
                endpoint = new WaveAddressBookItemModel(jsonString);
            } catch (JSONException e) {
            }
        }
        return endpoint;
    }

    public void setSelectedAddressBookEntry(WaveAddressBookItemModel entry) {
        String jsonString = "";
        if (entry != null) {
            try {
                JSONObject jobj = entry.toJsonObject();
                jsonString = jobj.toString();
            } catch (JSONException e) {
                WtcLog.error(TAG, "setSelectedAddressBook: UNEXPECTED EXCEPTION saving endpoint=" + entry, e);
            }
        }
        putString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ADDRESS_BOOK_ENTRY, jsonString);
    }

    public boolean getTrafficOverlay() {
        return getBoolean(mContext, mPersistID + FILE_NAME_USER, KEY_TRAFFIC_OVERLAY, DEFAULT_TRAFFIC_OVERLAY);
    }

    public void setTrafficOverlay(boolean value) {
        putBoolean(mContext, mPersistID + FILE_NAME_USER, KEY_TRAFFIC_OVERLAY, value);
    }

    public boolean getShowPinDetails() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_SHOW_PIN_DETAILS, DEFAULT_SHOW_PIN_DETAILS);
    }

    public void setShowPinDetails(boolean value) {
        putBoolean(mContext, FILE_NAME_USER, KEY_SHOW_PIN_DETAILS, value);
    }

    public int getMapType() {
        return getInt(mContext, mPersistID + FILE_NAME_USER, KEY_MAP_TYPE, DEFAULT_MAP_TYPE);
    }

    public void setMapType(int mapType) {
        putInt(mContext, mPersistID + FILE_NAME_USER, KEY_MAP_TYPE, mapType);
    }

    public int getAudioGainLevel() {
        return getInt(mContext, FILE_NAME_USER, KEY_AUDIO_GAIN_LEVEL, DEFAULT_AUDIO_GAIN_LEVEL);
    }

    public void setAudioGainLevel(int level) {
        putInt(mContext, FILE_NAME_USER, KEY_AUDIO_GAIN_LEVEL, level);
    }

    public boolean getTextNotificationsBackgroundEnabled() {
        return getBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_TEXT_NOTIFICATIONS_BACKGROUND,
                DEFAULT_TEXT_NOTIFICATIONS_BACKGROUND_ENABLED);
    }

    public void setTextNotificationsBackgroundEnabled(boolean value) {
        putBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_TEXT_NOTIFICATIONS_BACKGROUND, value);
    }

    public boolean getTextNotificationsForegroundEnabled() {
        return getBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_TEXT_NOTIFICATIONS_FOREGROUND,
                DEFAULT_TEXT_NOTIFICATIONS_FOREGROUND_ENABLED);
    }

    public void setTextNotificationsForegroundEnabled(boolean value) {
        putBoolean(mContext, mPersistID + FILE_NAME_APP, KEY_USER_TEXT_NOTIFICATIONS_FOREGROUND, value);
    }

    public void setScreenOrientation(int screenOrientationValue) {
        putInt(mContext, FILE_NAME_APP, KEY_SCREEN_ORIENTATION, screenOrientationValue);
    }

    public int getScreenOrientation() {
        // Portrait is the default until a value has been stored.
        return getInt(mContext, FILE_NAME_APP, KEY_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /******************* Getters and Setters *******************/

    public String getCloudConnectDomain() {
        // Falls back to the first CLOUDCONNECT entry. The value is kept in the unprefixed user
        // file, so resetUser resets it.
        return getString(mContext, FILE_NAME_USER, KEY_CLOUDCONNECT, DEFAULT_PREFERENCES_CLOUDCONNECT);
    }

    public void setCloudconnect(String value) {
        putString(mContext, FILE_NAME_USER, KEY_CLOUDCONNECT, value);
    }

    public boolean getLogOutCompleted() {
        return getBoolean(mContext, FILE_NAME_USER, KEY_LOGOUT_COMPLETED, DEFAULT_LOGOUT_COMPLETED);
    }

    public void setLogOutCompleted(Boolean logged) {
        putBoolean(mContext, FILE_NAME_USER, KEY_LOGOUT_COMPLETED, logged);
    }

    /******************* Protected/Private Methods *******************/

    public static SharedPreferences getPrivatePreferences(Context context, String key) {
        // The BackupManager is created once, from the first context passed in. The file is opened
        // in MODE_PRIVATE under the given name.
        if (sBackupManager == null) {
            sBackupManager = new BackupManager(context);
        }
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    private static void clear(Context context, String key) {
        clear(getPrivatePreferences(context, key));
    }

    protected static void clear(SharedPreferences preferences) {
        // Commits synchronously. Unlike the put helpers, it does not call dataChanged.
        preferences.edit().clear().commit();
    }

    protected static String getString(Context context, String key, String field, String defaultValue) {
        // Ensure "null" string is never returned
        if (defaultValue == null) {
            // Replacing null with an empty string means SharedPreferences returns a non-null
            // default for a missing key, so the equals call below always has a receiver.
            defaultValue = "";
        }
        String value = getPrivatePreferences(context, key).getString(field, defaultValue);
        // Values equal to the default, missing ones included, skip decryption and re-storing.
        if (!value.equals(defaultValue)) {
            if (field.equals(KEY_USER_PASSWORD) || field.equals(KEY_USER_SERVER) || field.equals(KEY_USER_USERNAME)) {
                // The flag is keyed by field name only, so it covers that field in every file.
                // When the flag is clear, this call returns the plaintext just read, and later
                // reads decrypt the re-stored value.
                if (getPasswordEncrypted(context, field)) {
                    value = WSDKCrypto.decrypt(context, value);
                } else {
                    // still stored unencrypted, so store it encrypted
                    putString(context, key, field, value);
                }
            }
        }
        return value;
    }

    protected static void putString(Context context, String key, String field, String value) {
        // Empty strings are stored as they are, unencrypted and without setting the flag.
        // getString returns them unchanged because they equal the empty default.
        if (!"".equals(value)) {
            if (field.equals(KEY_USER_PASSWORD) || field.equals(KEY_USER_SERVER) || field.equals(KEY_USER_USERNAME)) {
                // A null value is not encrypted, but the flag is still set; the editor then
                // removes the key.
                if (value != null) {
                    value = WSDKCrypto.encrypt(context, value);
                }
                setPasswordEncrypted(context, field);
            }
        }
        // commit writes synchronously before the backup manager is told that the data changed.
        getPrivatePreferences(context, key).edit().putString(field, value).commit();
        sBackupManager.dataChanged();
    }

    private static boolean getPasswordEncrypted(Context context, String field) {
        // A missing flag means false, so a protected value written without the flag is read as
        // plaintext and then re-stored encrypted.
        return getBoolean(context, FILE_NAME_APP, KEY_USER_PASSWORD_ENCRYPTED + field, DEFAULT_PASSWORD_ENCRYPTED);
    }

    private static void setPasswordEncrypted(Context context, String field) {
        putBoolean(context, FILE_NAME_APP, KEY_USER_PASSWORD_ENCRYPTED + field, true);
    }

    protected static void deleteKey(Context context, String key, String field) {
        getPrivatePreferences(context, key).edit().remove(field).commit();
        sBackupManager.dataChanged();
    }

    /**
     * Reads never touch the backup manager. A key holding a different type makes SharedPreferences
     * throw ClassCastException.
     */
    protected static boolean getBoolean(Context context, String key, String field, boolean defaultValue) {
        return getPrivatePreferences(context, key).getBoolean(field, defaultValue);
    }

    protected static void putBoolean(Context context, String key, String field, boolean value) {
        getPrivatePreferences(context, key).edit().putBoolean(field, value).commit();
        sBackupManager.dataChanged();
    }

    protected static int getInt(Context context, String key, String field, int defaultValue) {
        return getPrivatePreferences(context, key).getInt(field, defaultValue);
    }

    /**
     * Like the other put helpers, it commits and then calls dataChanged. getPrivatePreferences has
     * just made sure sBackupManager exists.
     */
    protected static void putInt(Context context, String key, String field, int value) {
        getPrivatePreferences(context, key).edit().putInt(field, value).commit();
        sBackupManager.dataChanged();
    }

}
