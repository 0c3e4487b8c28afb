/*
 * Registers the app's pref_file_app, pref_file_user and pref_file_user_channels shared-preferences
 * files with Android's backup framework through one helper, so their key-value data is saved and
 * restored together.
 */
package com.zalvidor.wave.data;

import android.app.backup.SharedPreferencesBackupHelper;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class BackupAgentHelper extends android.app.backup.BackupAgentHelper {
    private static final String TAG = WtcLog.TAG(BackupAgentHelper.class);

    private final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        WtcLog.info(TAG, "+onCreate()");

        // Create a list of all SharedPreferences file names objects to backup
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "pref_file_app", "pref_file_user", "pref_file_user_channels");
        // The key names this helper's data within the backup set, and a restore only reaches this
        // helper when the key matches.
        addHelper(PREFS_BACKUP_KEY, helper);

        WtcLog.info(TAG, "-onCreate()");
    }
}
