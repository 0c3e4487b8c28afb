/*
 * Registers HockeyApp crash reporting for builds whose version WaveUtils reports as specified. The
 * registration passes a listener that uploads crashes automatically, attaches no contact or user
 * ID, and supplies a description from formatLogcatForHockeyCrash. That method can assemble
 * version, OS, device and the login settings read from Preferences, followed by the device log
 * lines that contain "Wave". The constructor requires a non-null Context and Preferences because
 * both registration and the description rely on them.
 */
package com.zalvidor.wave.hockeyapp;

import android.content.Context;

import com.zalvidor.wave.R;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * The <code>HockeyAppRegistrant</code> class provides functionality to register for
 * HockeyApp crash reporting.
 */
public class HockeyAppRegistrant {
    private static final String TAG = WtcLog.TAG(HockeyAppRegistrant.class);

    private Context mContext;
    private Preferences mPreferences;

    public HockeyAppRegistrant(Preferences preferences, Context context) {

        // Rejecting null here stops a null from first surfacing inside the crash callback, far
        // from where the object was built.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("Preferences cannot be null");
        }
        mContext = context;
        mPreferences = preferences;
    }

    public void registerHockeyAppIfReleaseBuild() {
        WtcLog.info(TAG, "registerHockeyAppIfReleaseBuild()");

        // HockeyApp crash reporting is only registered for builds with a specified version.
        if (!isAppVersionUnspecified()) {
            WtcLog.info(TAG, "registerHockeyAppIfReleaseBuild() - registering");
            // The app identifier is read from the hockeyapp_app_id string resource through the
            // stored context.
            CrashManager.register(mContext, getStringFromResource(R.string.hockeyapp_app_id), new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    // Returning true uploads stored crash reports without prompting the user.
                    return true;
                }

                @Override
                public String getContact() {
                    // Both contact and user ID are left null, so neither is attached to uploaded
                    // reports.
                    return null;
                }

                @Override
                public String getUserID() {
                    return null;
                }

                @Override
                public String getDescription() {
                    // This is a listener callback invoked by the crash manager, so the description
                    // is produced when a report is assembled rather than at registration.
                    return formatLogcatForHockeyCrash();
                }
            });
        }
    }

    /**
     * Helper method to get strings from resource.
     *
     * @param resValue The resource value.
     * @return The string value from resource.
     */
    private String getStringFromResource(int resValue) {
        return mContext.getString(resValue);
    }

    private boolean isAppVersionUnspecified() {
        return WaveUtils.isUnspecifiedVersion(mContext);
    }

    private String formatLogcatForHockeyCrash() {
        WtcLog.info(TAG, "formatLogcatForHockeyCrash()");

        // Stays null unless the branch below finishes reading the log, including when an
        // IOException occurs.
        String description = null;

        // The description is only built when the build type is the hockeyapp build type.
        if ("release".equals("hockeyapp")) {
            WtcLog.info(TAG, "formatLogcatForHockeyCrash() - building logcat string");
            String appVersion = WaveUtils.getVersionName(mContext);
            // The username, server, profile ID and selected channel come from Preferences and are
            // each passed through WtcString.quote before being appended.
            String username = mPreferences.getUsername();
            String server = mPreferences.getServer();
            String selectedProfile = mPreferences.getSelectedProfileId();
            WaveChannelModel selectedChannel = mPreferences.getSelectedChannel();

            StringBuilder stackTrace = new StringBuilder();
            stackTrace.append("Version: ").append(appVersion).append(System.getProperty("line.separator"));
            stackTrace.append("OS: ").append(WaveUtils.getOsVersion()).append(System.getProperty("line.separator"));
            stackTrace.append("Device: ").append(WaveUtils.getDeviceName()).append(System.getProperty("line.separator"));
            stackTrace.append("Username: ").append(WtcString.quote(username)).append(System.getProperty("line.separator"));
            stackTrace.append("Server: ").append(WtcString.quote(server)).append(System.getProperty("line.separator"));
            stackTrace.append("Selected Profile: ").append(WtcString.quote(selectedProfile)).append(System.getProperty("line.separator"));
            stackTrace.append("Selected Channel: ").append(WtcString.quote(selectedChannel)).append(System.getProperty("line.separator"));
            stackTrace.append(System.getProperty("line.separator"));

            try {
                // The -d option makes logcat dump the current buffer and exit, so the read loop
                // below reaches end of stream instead of waiting for new output.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Only lines containing "Wave" are kept, with case-sensitive matching, which
                    // limits the description to matching lines rather than the whole buffer.
                    if (line.contains("Wave")) {
                        stackTrace.append(line);
                        stackTrace.append(System.getProperty("line.separator"));
                    }
                }
                bufferedReader.close();
                // The text is assigned only after the whole log is read, so a failed read discards
                // the partial text and the method returns null.
                description = stackTrace.toString();
            } catch (IOException ignore) {
                // ignore
            }
        }

        return description;
    }
}
