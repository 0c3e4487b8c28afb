package com.zalvidor.wave.thinclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Periodic location sampler. Each interval it opens a short window on the network and GPS
 * providers, closes it on the first fix or at the window's end, and reports the last fix to
 * listeners.
 */
public class WaveLocationManager {
    private static final String TAG = WtcLog.TAG(WaveLocationManager.class);

    private static final int MSG_PROVIDER_TIMEOUT = 100; // triggers the next periodic location update

    private final LocationManager mLocationManager;
    private static final int ACQUISITION_WINDOW_MS = 4000; // how long to listen for a location once one was found
    /**
     * The 30 s window applies until a fix arrives after start(). After that, each window is 4 s.
     */
    private static final int ACQUISITION_WINDOW_1stTRY_MS = 30000; // using longer timeout for the initial location

    private final Set<LocationListenerOem> mLocationListeners;
    private final Handler mHandler;
    private boolean mIsRunning;
    private Location mLastKnownLocation;
    private WSDKPreferences mPreferences;
    private Context mContext;
    WaveSessionController mSession;
    private Handler mKiller; // this handler is used to stop acquiring location after interval
    private Runnable mKillerRunnable;
    private boolean mLocationFoundOnce = false;

    private LocationListener mUpdateLocationListener;

    public interface LocationListenerOem {
        public void onLocationChanged(Location location);
    }

    public WaveLocationManager(Context context, WaveSessionController sesh, WSDKPreferences preferences) {

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationListeners = new HashSet<LocationListenerOem>();
        mUpdateLocationListener = new MyUpdateLocationListener();

        // The no-argument Handler binds to the constructing thread's looper, so this object must
        // be built on a thread that has one. The same applies to mKiller.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_PROVIDER_TIMEOUT:
                    // run the next location update
                    updateLocation();
                    break;
                default:
                    // don't do anything by default
                    break;
                }

                // if the location was disabled, remove any cached location
                removeLLastKnownLocationIfLocationDisabled();
            }
        };

        mContext = context;
        mSession = sesh;
        mPreferences = preferences;
        mKiller = new Handler();

        mKillerRunnable = new Runnable() {

            @Override
            public void run() {
                stopAcquiringLocation();

            }
        };

        WtcLog.debug(TAG, "<init>: mLocationManager.getAllProviders()...");
        for (final String provider : mLocationManager.getAllProviders())
            WtcLog.debug(TAG, "<init>:    provider=" + WtcString.quote(provider));
    }

    /**
     * Increase data integrity: remove any cached location if location services are disabled.
     */
    private void removeLLastKnownLocationIfLocationDisabled() {
        // Clears the cached fix and shares null once when both providers are off. Later checks do
        // nothing until a new fix is stored.
        if (isLocationServicesEnabled() == false && mLastKnownLocation != null) {
            WtcLog.info(TAG, "removeLLastKnownLocationIfLocationDisabled()");
            mLastKnownLocation = null;
            mSession.shareLocation(null);
        }
    }

    public void start(int intervalMs) {

        WtcLog.info(TAG, "start() intervalMs=" + intervalMs);
        // new start() call: do not trust the last cached location data
        mLastKnownLocation = null;
        mLocationFoundOnce = false;

        // Stop any existing repeatable sequence, for the case that start() is called twice
        stop();

        synchronized (mLocationListeners) {
            mIsRunning = true;

            // Start first repetition
            updateLocation();
        }
    }

    public void stop() {
        WtcLog.info(TAG, "stop()");
        synchronized (mLocationListeners) {
            // Only the pending periodic message is removed. An acquisition window that is already
            // open ends by itself.
            if (mIsRunning) {
                mHandler.removeMessages(MSG_PROVIDER_TIMEOUT);
                mIsRunning = false;
            }
        }
    }

    /**
     * Add a listener. Listener will be notified of every location update, even if an update reports the same data
     * as the previous one.
     */
    public void addListener(LocationListenerOem listener) {
        synchronized (mLocationListeners) {
            mLocationListeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     */
    public void removeListener(LocationListenerOem listener) {
        synchronized (mLocationListeners) {
            mLocationListeners.remove(listener);
        }
    }

    private void updateListeners() {

        if (mLastKnownLocation == null) {
            WtcLog.info(TAG, "updateListeners() - no update, mLastKnownLocation==null");
        } else if (mLastKnownLocation.getLatitude() == 0 && mLastKnownLocation.getLongitude() == 0) {
            WtcLog.info(TAG, "updateListeners() - no update, location==0/0");
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd hhmmSSSSS Z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            WtcLog.info(TAG,
                    "updateListeners() - lat=" + mLastKnownLocation.getLatitude() + ", lon="
                            + mLastKnownLocation.getLongitude() + ", time=" + sdf.format(mLastKnownLocation.getTime()));
            synchronized (mLocationListeners) {
                // Listeners run while the lock is held. A listener that adds or removes listeners
                // from this callback changes the set mid-iteration.
                for (LocationListenerOem listener : mLocationListeners) {
                    listener.onLocationChanged(mLastKnownLocation);
                }
            }
        }
    }

    private void sendMessageDelayed(int delayMs, int what, int argInt1, int argInt2, Object argObject) {
        synchronized (mLocationListeners) {
            // Dropping any pending message with the same code keeps at most one scheduled update.
            mHandler.removeMessages(what);
            final Message msg = mHandler.obtainMessage(what, argInt1, argInt2, argObject);
            mHandler.sendMessageDelayed(msg, delayMs);
        }
    }

    private void updateLocation() {
        // When sharing is disabled, sampling still runs, every 60000 ms.
        int locationSharingIntervalMs = 60000;
        if (mPreferences.getLocationSharingEnabled()) {
            locationSharingIntervalMs = mPreferences.getLocationSharingIntervalMs();
        }

        WtcLog.info(TAG, "updateLocation()");
        if (mIsRunning) {

            // 1. Start acquiring the location.
            startAcquiringLocation(locationSharingIntervalMs);

            // 2. Schedule the next update after locationSharingIntervalMs.
            sendMessageDelayed(locationSharingIntervalMs, MSG_PROVIDER_TIMEOUT, locationSharingIntervalMs, 0, null);

            // 3. Report listeners the location that was set previously.
            updateListeners();
        }
    }

    private void startAcquiringLocation(int locationSharingIntervalMs) {
        // Example: after a fix, with a 60000 ms interval, both providers are listened to for 4 s,
        // then released until the next cycle 60 s later.
        int acquisitionInterval = mLocationFoundOnce ? ACQUISITION_WINDOW_MS : ACQUISITION_WINDOW_1stTRY_MS;
        WtcLog.info(TAG, "startAcquiringLocation() - AcquisitionInterval = " + acquisitionInterval);
        requestProviderUpdates(LocationManager.NETWORK_PROVIDER, locationSharingIntervalMs);
        requestProviderUpdates(LocationManager.GPS_PROVIDER, locationSharingIntervalMs);
        mKiller.postDelayed(mKillerRunnable, acquisitionInterval);
    }

    private void requestProviderUpdates(String provider, int locationSharingIntervalMs) {
        // only request updates from this provider if it exists on the platform...
        if (mLocationManager.getAllProviders().contains(provider)) {
            // Minimum time equals the interval and minimum distance is 10 m.
            mLocationManager.requestLocationUpdates(provider, locationSharingIntervalMs, 10, mUpdateLocationListener);
        }
    }

    private void stopAcquiringLocation() {
        WtcLog.info(TAG, "stopAcquiringLocation()");
        // One listener serves both providers, so this releases network and GPS together.
        mLocationManager.removeUpdates(mUpdateLocationListener);
        mKiller.removeCallbacks(mKillerRunnable);
    }

    private class MyUpdateLocationListener implements LocationListener {
        boolean disabledMessageSent = false;

        @Override
        public void onLocationChanged(Location loc) {
            // The first fix from either provider closes the window, so a later fix from the other
            // provider in this window is not received.
            stopAcquiringLocation();
            mLocationFoundOnce = true;
            mLastKnownLocation = loc;
            WtcLog.info(TAG, "onLocationChanged() - " + loc);
            updateListeners();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Message 921 goes out once per disabled state, and only when both providers are off.
            // Enabling a provider re-arms it.
            if (disabledMessageSent == false && isLocationServicesEnabled() == false) {
                disabledMessageSent = true;
                mSession.sendEmptyMessage(Messages.LOCATION_SHUTOFF);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            disabledMessageSent = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Method used to check if Network or GPS location is enabled.
     * 
     * @return True, if there is any location provider enabled, false otherwise
     */
    public boolean isLocationServicesEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // checking if the provider is enabled can throw on some devices;
        // this try/catch will prevent the app from crashing and serve the purpose of this method
        try {
            // A failing check counts as disabled rather than propagating.
            gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException exception) {
            gps_enabled = false;
        }

        try {
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException exception) {
            network_enabled = false;
        }

        return (gps_enabled == true) || (network_enabled == true);
    }

}
