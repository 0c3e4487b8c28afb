/*
 * Reports app usage to a Google Analytics tracker as events and screen views. Three timers
 * (session, location sharing and the location sharing interval) are kept as start timestamps in
 * milliseconds, with zero meaning the timer is stopped. A reset method starts a timer and the
 * matching send method works out the elapsed time, sends it, then stops or restarts the timer. The
 * two location timers start only while the preferences say location sharing is enabled, and
 * sending the location sharing duration also sends and restarts the interval timer. The session
 * controller passed to the constructor supplies the context and preferences used throughout.
 */
package com.zalvidor.wave.thinclient.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.util.WaveUtils;

public class AnalyticsHelper {
    private static final String TAG = WtcLog.TAG(AnalyticsHelper.class);
    /**
     * The location sharing, interval and call duration sends skip spans shorter than one second;
     * the session duration send has no such limit.
     */
    private static final long DURATIONDISPLAYTHRESHOLD = 1000; // Durations below this are not sent
    /**
     * Timer fields hold a System.currentTimeMillis() start time, and a field equal to this value
     * counts as not running.
     */
    private static final long DURATIONTRACKINGDISABLED = 0; // Zero value indicates tracking disabled
    /**
     * Any interval of zero seconds or more passes the check, so only a negative interval is
     * skipped.
     */
    private static final long LOCATIONSHARINGINTERVALDISPLAYTHRESHOLD = 0;
    private WaveSessionController mSession = null;
    private Context mContext = null;
    private Tracker mTracker = null;
    /**
     * Start time in milliseconds of the running session timer, or zero once it has been sent.
     */
    private long mSessionDuration = 0;
    private long mLocationSharingDuration = 0;
    private long mLocationSharingIntervalDuration = 0;
    private static final int ANALYTICSCUSTOMDIMENSION_DEVICEMODEL = 1;
    /**
     * Custom dimension index that carries the server version on a screen view hit.
     */
    private static final int ANALYTICSCUSTOMDIMENSION_SERVERVERSION = 2;
    private WSDKPreferences mPreferences = null;

    /**
     * The session must not be null, because its context and preferences are read here and kept for
     * the helper's lifetime.
     */
    public AnalyticsHelper (WaveSessionController session, Tracker tracker) {
        WtcLog.info(TAG, "AnalyticsHelper()");
        mSession = session;
        mContext = mSession.getContext();
        mPreferences = mSession.getPreferences();
        mTracker = tracker;
    }

    // Session duration tracking
    public void resetSessionDuration() {
        // The timer starts only when it is stopped, so repeated resets keep the first start time
        // and the reported span covers all of them.
        if (mSessionDuration == DURATIONTRACKINGDISABLED) {
            mSessionDuration = System.currentTimeMillis();
        }
    }

    public void sendSessionDuration() {
        if (mSessionDuration != DURATIONTRACKINGDISABLED) {
            // Example: a start of 10,000 ms and a current time of 75,500 ms give 65,500 ms, which
            // is sent as the value 65 (whole seconds, truncated) with a label built from the
            // milliseconds.
            long duration = (System.currentTimeMillis() - mSessionDuration);
            String durationString = WaveUtils.convertMSToAnalyticsDuration(duration);
            WtcLog.info(TAG, "sendSessionDuration() = " + durationString);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Durations")
                    .setAction("Session Duration")
                    .setValue(duration / 1000)
                    .setLabel(durationString)
                    .build());
            // Stopping the timer means a second send without a new reset sends nothing.
            mSessionDuration = DURATIONTRACKINGDISABLED;
        }
    }

    // Location sharing duration tracking
    public void resetLocationSharingDuration() {
        // Both location timers restart from now together, or both stop when sharing is disabled;
        // any start time already running is overwritten.
        mLocationSharingDuration = mPreferences.getLocationSharingEnabled() ? System.currentTimeMillis() : DURATIONTRACKINGDISABLED;
        mLocationSharingIntervalDuration = mPreferences.getLocationSharingEnabled() ? System.currentTimeMillis() : DURATIONTRACKINGDISABLED;
    }

    public void sendLocationSharingDuration() {
        if (mLocationSharingDuration != DURATIONTRACKINGDISABLED) {
            long duration = (System.currentTimeMillis() - mLocationSharingDuration);
            // A span under one second is not sent, but the reset below still runs, so that short
            // span is thrown away.
            if (duration >= DURATIONDISPLAYTHRESHOLD) {
                String durationString = WaveUtils.convertMSToAnalyticsDuration(duration);
                WtcLog.info(TAG, "sendLocationSharingDuration() = " + durationString);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Durations")
                        .setAction("Location Sharing Duration")
                        .setValue(duration / 1000)
                        .setLabel(durationString)
                        .build());
                // Also send the location sharing interval duration
                sendLocationSharingIntervalDuration(mPreferences.getLocationSharingIntervalMs() / 1000);
            }
        }
        // This runs whether or not anything was sent, so both location timers restart from now, or
        // both stop if sharing was turned off meanwhile.
        resetLocationSharingDuration();
    }

    // Location sharing interval duration tracking
    public void resetLocationSharingIntervalDuration() {
        mLocationSharingIntervalDuration = mPreferences.getLocationSharingEnabled() ? System.currentTimeMillis() : DURATIONTRACKINGDISABLED;
    }

    /**
     * The argument is the sharing interval in seconds and becomes the label, while the value is
     * the whole seconds since the interval timer started. Example: an interval of 30 and a timer
     * started 120,000 ms ago send the label "30" and the value 120.
     */
    public void sendLocationSharingIntervalDuration(int locationSharingInterval) {
        if (mLocationSharingIntervalDuration != DURATIONTRACKINGDISABLED) {
            long duration = (System.currentTimeMillis() - mLocationSharingIntervalDuration);
            if (duration >= DURATIONDISPLAYTHRESHOLD &&
                locationSharingInterval >= LOCATIONSHARINGINTERVALDISPLAYTHRESHOLD) {
                String durationString = String.format("%d", locationSharingInterval);
                WtcLog.info(TAG, "sendLocationSharingIntervalDuration() sharingInterval = " + durationString + ", DurationInSeconds = " + String.format("%d", duration));
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Durations")
                        .setAction("Location Sharing Interval Duration")
                        .setValue(duration / 1000)
                        .setLabel(durationString)
                        .build());
            }
        }
        // Restart the interval timer, or disable it if location sharing is off
        resetLocationSharingIntervalDuration();
    }

    // Monitoring that location sharing has been enabled
    public void sendLocationSharingEnabled() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("LocationSharingEnabled")
                .build());
    }

    // Monitoring that bluetooth microphone has been enabled
    public void sendBluetoothEnabled() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("BluetoothEnabled")
                .build());
    }

    /**
     * The device name is part of the action string, so each distinct name shows up as its own
     * action rather than as a label.
     */
    public void sendBluetoothDevice(String nameOfDeviceSelected) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Device Selected: " + nameOfDeviceSelected)
                .build());
    }
    // Server version
    public void sendServerVersion() {
        // Nothing is sent unless the session, its client and the client's server version are all
        // present.
        if (mSession != null &&
                mSession.getClient() != null &&
                mSession.getClient().getServerVersion() != null) {
            WtcLog.info(TAG, "sendServerVersion() = " + mSession.getClient().getServerVersion().toString());
            // This screen view carries only the custom dimension, so it is reported under whatever
            // screen name the tracker last had set.
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(ANALYTICSCUSTOMDIMENSION_SERVERVERSION, mSession.getClient().getServerVersion().toString())
                    .build());
        }
    }

    // Screen name tracking
    public void sendScreenName(String screenName) {
        // The screen name stays set on the tracker and is attached to later hits sent through it,
        // not only this screen view.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Custom events
    public void sendLoginFailure(String errorString) {
        // The string must not be null; an empty string sends nothing.
        if (errorString.length() > 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("Login Failure")
                    .setLabel(errorString)
                    .build());
        }
    }

    public void sendMultipleVersions() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("login_other_wave_app_message")
                .setLabel("Multiple versions of WAVE installed")
                .build());
    }

    public void sendTour() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tour")
                .setAction("Take a Tour")
                .setLabel("Take a Tour Clicked")
                .build());
    }

    // Call duration tracking
    public void sendGroupCallPTTDuration(long duration) {
        // The duration is in milliseconds as measured by the caller; the value sent is whole
        // seconds.
        if (duration >= DURATIONDISPLAYTHRESHOLD) {
            String durationString = WaveUtils.convertMSToAnalyticsDuration(duration);
            WtcLog.info(TAG, "sendGroupCallPTTDuration() = " + durationString);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Durations")
                    .setAction("Group Call PTT Duration")
                    .setValue(duration / 1000)
                    .setLabel(durationString)
                    .build());
        }
    }

    public void sendPrivateCallDuration(long duration) {
        // Same threshold and conversion as the group call send, under a different action.
        if (duration >= DURATIONDISPLAYTHRESHOLD) {
            String durationString = WaveUtils.convertMSToAnalyticsDuration(duration);
            WtcLog.info(TAG, "sendPrivateCallDuration() = " + durationString);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Durations")
                    .setAction("Private Call Duration")
                    .setValue(duration / 1000)
                    .setLabel(durationString)
                    .build());
        }
    }

    public void sendReconnect() {
        // Sets the screen name directly instead of going through sendScreenName, with the same
        // effect.
        mTracker.setScreenName("Image~Connecting");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendPrivateCall() {
        mTracker.setScreenName("Image~PrivateCall");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendPrivateCallFailed() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Private Call")
                .setAction("private_call_failed_close")
                .setLabel("Private Call Failed")
                .build());
    }

    public void sendFeedVisible() {
        // Goes through sendScreenName, so "Image~Feed" stays the tracker's current screen name
        // afterwards.
        sendScreenName("Image~Feed");
    }

    public void sendMap() {
        sendScreenName("Image~Map");
    }

    public void sendGroupMembers() {
        sendScreenName("Image~GroupMembers");
    }

    public void sendTooManyGroupsSelected() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("settings_talkgroup_select_maximum")
                .setLabel("Too many talk groups selected")
                .build());
    }

    public void sendZeroGroupsSelected() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("settings_talkgroup_select_minimum")
                .setLabel("Too few talk groups selected")
                .build());
    }

    public void sendLocationSharingError() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("settings_location_error_message")
                .setLabel("Location needs to be enabled")
                .build());
    }

    // Opt-out of sending any usage data
    public void toggleAnalytics(boolean sendAnalytics) {
        // The opt-out is set on the shared GoogleAnalytics instance for the context, so it covers
        // every tracker from that instance, not only mTracker.
        GoogleAnalytics.getInstance(mContext).setAppOptOut(!sendAnalytics);
    }

}
