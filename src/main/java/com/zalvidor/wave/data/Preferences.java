/*
 * Wraps the inherited WSDKPreferences helpers with typed getters and setters, each reading or
 * writing one key in either pref_file_app or pref_file_user and falling back to a fixed default
 * when the key is unset. The start state, background flag, settings lock and text-notification
 * vibrate and sound flags live in pref_file_app. Headset exclusivity, the map self/world buttons
 * and the last map camera positions live in pref_file_user. Camera positions are stored as JSON
 * strings built and parsed by Utils. Both files are on BackupAgentHelper's backup list, so
 * renaming a file or key leaves earlier and restored values unread.
 */
package com.zalvidor.wave.data;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.util.Utils;

import org.json.JSONObject;

/**
 * The class holds no instance state of its own. Every accessor goes through the context kept by
 * the base class, so separate instances read and write the same files.
 */
public class Preferences extends WSDKPreferences {
    private static final String TAG = WtcLog.TAG(Preferences.class);

    public static final boolean DEFAULT_USER_SETTINGS_LOCKED = false;
    public static final boolean DEFAULT_APPISBACKGROUNDED = false;
    public static final boolean DEFAULT_USER_HEADSET_EXCLUSIVE = false;
    public static final boolean DEFAULT_TEXT_NOTIFICATION_FOREGROUND_VIBRATE = true;
    public static final boolean DEFAULT_TEXT_NOTIFICATION_FOREGROUND_SOUND = false;
    public static final boolean DEFAULT_TEXT_NOTIFICATION_BACKGROUND_VIBRATE = true;
    public static final boolean DEFAULT_TEXT_NOTIFICATION_BACKGROUND_SOUND = true;

    // The default channel map button selections
    private static final boolean DEFAULT_MAP_SELF_BUTTON_SELECTED = false;
    /**
     * The endpoint map and the channel map share these defaults, self off and world on, until the
     * user changes a button.
     */
    private static final boolean DEFAULT_MAP_WORLD_BUTTON_SELECTED = true;

    public static final boolean DEFAULT_USER_CHANNEL_ACTIVITY_ANNOUNCEMENT = false;

    /**
     * getStartState accepts only these three values, and any other stored int reads back as
     * DEFAULT_START_STATE.
     */
    public static final int START_STATE_AWAITING_LOGIN      = 1;
    public static final int START_STATE_AUTOLOGIN_BACKGROUNDED = 2;
    public static final int START_STATE_AUTOLOGIN_FOREGROUNDED = 3;
    public static final int DEFAULT_START_STATE = START_STATE_AWAITING_LOGIN;

    /**
     * These strings are the names persisted on disk. Renaming one hides previously stored values,
     * and the getter then returns its default.
     */
    private static final String KEY_USER_SETTINGS_LOCKED = "pref_user_settings_locked";
    private static final String KEY_APPISBACKGROUNDED = "pref_appisbackgrounded";
    private static final String KEY_USER_HEADSET_EXCLUSIVE = "pref_user_headset_exclusive";
    private static final String KEY_START_STATE= "pref_ldesiredstartstate";
    private static final String KEY_TEXT_NOTIFICATION_FOREGROUND_VIBRATE = "pref_textnotificationforegroundvibrate";
    private static final String KEY_TEXT_NOTIFICATION_FOREGROUND_SOUND = "pref_textnotificationforegroundsound";
    private static final String KEY_TEXT_NOTIFICATION_BACKGROUND_VIBRATE = "pref_textnotificationbackgroundvibrate";
    private static final String KEY_TEXT_NOTIFICATION_BACKGROUND_SOUND = "pref_textnotificationbackgroundsound";

    // Map button keys
    private static final String KEY_ENDPOINT_SELF_BUTTON_CHECKED = "pref_endpoint_self_button_checked";
    private static final String KEY_ENDPOINT_WORLD_BUTTON_CHECKED = "pref_endpoint_world_button_checked";
    private static final String KEY_CHANNEL_SELF_BUTTON_CHECKED = "pref_channel_self_button_checked";
    private static final String KEY_CHANNEL_WORLD_BUTTON_CHECKED = "pref_channel_world_button_checked";
    private static final String KEY_LAST_CHANNEL_MAP_CAMERA_LOCATION = "pref_last_channel_map_camera_location";
    private static final String KEY_LAST_ENDPOINT_MAP_CAMERA_LOCATION = "pref_last_endpoint_map_camera_location";

    /**
     * Analytics tracking modes.
     */
    public enum AnalyticsMode {
        None,
        Anonymous,
        Normal
    }

    /**
     * The context goes to the base class, which exposes it as mContext for every accessor below.
     */
    public Preferences(Context context) {
        super(context);
    }

    /**
     * get the current "Headset exclusive" flag value
     *
     * @return DEFAULT_USER_HEADSET_EXCLUSIVE if the flag is not set
     */
    public boolean getHeadsetExclusive() {
        // This flag is kept in the user file, while the settings lock and background flag below go
        // to the app file.
        return getBoolean(mContext,
                "pref_file_user",
                KEY_USER_HEADSET_EXCLUSIVE, DEFAULT_USER_HEADSET_EXCLUSIVE);
    }

    /**
     * set the "Headset exclusive" flag value
     *
     * @param headsetExclusive
     */
    public void setHeadsetExclusive(boolean headsetExclusive) {
        putBoolean(mContext,
                "pref_file_user",
                KEY_USER_HEADSET_EXCLUSIVE,
                headsetExclusive);
    }

    /**
     * get the current "Settings Locked" flag value
     *
     * @return DEFAULT_USER_SETTINGS_LOCKED if the flag is not set
     */
    public boolean getSettingsLocked() {
        // Stored in pref_file_app alongside the start state and notification flags, not in the
        // user file.
        return getBoolean(mContext,
                "pref_file_app",
                KEY_USER_SETTINGS_LOCKED, DEFAULT_USER_SETTINGS_LOCKED);
    }

    /**
     * set the "Settings Locked" flag value
     *
     * @param settingsLocked
     */
    public void setSettingsLocked(boolean settingsLocked) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_USER_SETTINGS_LOCKED,
                settingsLocked);
    }

    /**
     * get the current "AppIsBackgrounded" flag value
     *
     * @return DEFAULT_APPISBACKGROUNDED if the flag is not set
     */
    public boolean getAppIsBackgrounded() {
        // Defaults to false when never written, so a first launch is treated as not backgrounded.
        return getBoolean(mContext,
                "pref_file_app",
                KEY_APPISBACKGROUNDED, DEFAULT_APPISBACKGROUNDED);
    }

    /**
     * set the "AppIsBackgrounded" flag value
     *
     * @param appIsBackgrounded
     */
    public void setAppIsBackgrounded(boolean appIsBackgrounded) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_APPISBACKGROUNDED,
                appIsBackgrounded);
    }

    /**
     * get the current capture desired state flag value
     *
     * @return START_STATE_AWAITING_LOGIN if the flag is not set or invalid
     */
    public int getStartState() {
        // A missing key yields DEFAULT_START_STATE directly, and the check below also catches
        // stored values outside the known range.
        int startState = getInt(mContext,
                "pref_file_app",
                KEY_START_STATE, DEFAULT_START_STATE);

        // For example, a stored 0 or 4 fails all three comparisons and is replaced by 1,
        // START_STATE_AWAITING_LOGIN.
        if ((startState != START_STATE_AUTOLOGIN_BACKGROUNDED) &&
            (startState != START_STATE_AUTOLOGIN_FOREGROUNDED) &&
            (startState != START_STATE_AWAITING_LOGIN)) {
            startState = DEFAULT_START_STATE;
        }

        return startState;
    }

    /**
     * set capture desired state flag value
     *
     * @param startState
     */
    public void setStartState(int startState) {
        // The value is written unchecked, so an invalid int is persisted as given and only
        // corrected when getStartState reads it back.
        putInt(mContext,
                "pref_file_app",
                KEY_START_STATE,
                startState);
    }

    /**
     * Foreground text notifications default to vibrate on and sound off, while background ones
     * default to both on, so untouched settings differ between the two cases.
     */
    public boolean getTextNotificationForegroundVibrateEnabled() {
        return getBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_FOREGROUND_VIBRATE, DEFAULT_TEXT_NOTIFICATION_FOREGROUND_VIBRATE);
    }

    public void setTextNotificationForegroundVibrateEnabled(boolean enabled) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_FOREGROUND_VIBRATE,
                enabled);
    }

    public boolean getTextNotificationForegroundSoundEnabled() {
        return getBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_FOREGROUND_SOUND, DEFAULT_TEXT_NOTIFICATION_FOREGROUND_SOUND);
    }


    public void setTextNotificationForegroundSoundEnabled(boolean enabled) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_FOREGROUND_SOUND,
                enabled);
    }

    public boolean getTextNotificationBackgroundVibrateEnabled() {
        return getBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_BACKGROUND_VIBRATE, DEFAULT_TEXT_NOTIFICATION_BACKGROUND_VIBRATE);
    }

    public void setTextNotificationBackgroundVibrateEnabled(boolean enabled) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_BACKGROUND_VIBRATE,
                enabled);
    }

    public boolean getTextNotificationBackgroundSoundEnabled() {
        return getBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_BACKGROUND_SOUND, DEFAULT_TEXT_NOTIFICATION_BACKGROUND_SOUND);
    }

    public void setTextNotificationBackgroundSoundEnabled(boolean enabled) {
        putBoolean(mContext,
                "pref_file_app",
                KEY_TEXT_NOTIFICATION_BACKGROUND_SOUND,
                enabled);
    }

    /**
     * The endpoint and channel map buttons use separate keys but the same defaults, so each map
     * keeps its own selection.
     */
    public boolean getEndpointSelfButtonChecked() {
        return getBoolean(mContext,
                "pref_file_user",
                KEY_ENDPOINT_SELF_BUTTON_CHECKED, DEFAULT_MAP_SELF_BUTTON_SELECTED);
    }

    public void setEndpointSelfButtonChecked(boolean value) {
        putBoolean(mContext,
                "pref_file_user",
                KEY_ENDPOINT_SELF_BUTTON_CHECKED,
                value);
    }

    public boolean getEndpointWorldButtonChecked() {
        return getBoolean(mContext,
                "pref_file_user",
                KEY_ENDPOINT_WORLD_BUTTON_CHECKED, DEFAULT_MAP_WORLD_BUTTON_SELECTED);
    }

    public void setEndpointWorldButtonChecked(boolean value) {
        putBoolean(mContext,
                "pref_file_user",
                KEY_ENDPOINT_WORLD_BUTTON_CHECKED,
                value);
    }

    public boolean getChannelSelfButtonChecked() {
        return getBoolean(mContext,
                "pref_file_user",
                KEY_CHANNEL_SELF_BUTTON_CHECKED, DEFAULT_MAP_SELF_BUTTON_SELECTED);
    }

    public void setChannelSelfButtonChecked(boolean value) {
        putBoolean(mContext,
                "pref_file_user",
                KEY_CHANNEL_SELF_BUTTON_CHECKED,
                value);
    }

    public boolean getChannelWorldButtonChecked() {
        return getBoolean(mContext,
                "pref_file_user",
                KEY_CHANNEL_WORLD_BUTTON_CHECKED, DEFAULT_MAP_WORLD_BUTTON_SELECTED);
    }

    public void setChannelWorldButtonChecked(boolean value) {
        putBoolean(mContext,
                "pref_file_user",
                KEY_CHANNEL_WORLD_BUTTON_CHECKED,
                value);
    }

    /**
     * Returns null when no string is stored. Otherwise the JSON text is handed to
     * Utils.parseJSONCameraPositionString.
     */
    public CameraPosition getLastChannelMapCameraLocation() {
        String jsonCameraPositionString = getString(mContext,
                "pref_file_user",
                KEY_LAST_CHANNEL_MAP_CAMERA_LOCATION,
                null);

        return (jsonCameraPositionString != null) ? Utils.parseJSONCameraPositionString(jsonCameraPositionString) : null;
    }

    public void setLastChannelMapCameraLocation(CameraPosition value) {
        // A null position, or a null result from Utils, yields a null string that is passed to
        // putString instead of serialized text.
        JSONObject jsonCameraPosition = (value != null) ? Utils.createJSONCameraPositionObject(value) : null;
        String jsonString = (jsonCameraPosition != null) ? jsonCameraPosition.toString() : null;

        putString(mContext,
                "pref_file_user",
                KEY_LAST_CHANNEL_MAP_CAMERA_LOCATION,
                jsonString);
    }

    /**
     * This is the same JSON round trip as the channel map position but under its own key, so the
     * two maps restore their cameras independently.
     */
    public CameraPosition getLastEndpointMapCameraLocation() {
        String jsonCameraPositionString = getString(mContext,
                "pref_file_user",
                KEY_LAST_ENDPOINT_MAP_CAMERA_LOCATION,
                null);

        return (jsonCameraPositionString != null) ? Utils.parseJSONCameraPositionString(jsonCameraPositionString) : null;
    }

    public void setLastEndpointMapCameraLocation(CameraPosition value) {
        // As with the channel map, a null position or null JSON object becomes a null string
        // before it is stored.
        JSONObject jsonCameraPosition = (value != null) ? Utils.createJSONCameraPositionObject(value) : null;
        String jsonString = (jsonCameraPosition != null) ? jsonCameraPosition.toString() : null;

        putString(mContext,
                "pref_file_user",
                KEY_LAST_ENDPOINT_MAP_CAMERA_LOCATION,
                jsonString);
    }
}
